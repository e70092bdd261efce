/*
 * Exposes the unbound records through the shared single and plural helpers; the array field has no
 * public setter, so only code in this package fills it.
 */
package fm.websync;

/**
 * Passed to the bind failure callbacks, with the records that were not bound.
 */
public class BindFailureArgs extends BaseFailureArgs
{
	Record[] records;

	public Record getRecord()
	{
		return Extensible.sharedGetRecord(records);
	}

	public Record[] getRecords()
	{
		return Extensible.sharedGetRecords(records);
	}

	private boolean isRebind;

	public boolean getIsRebind()
	{
		return isRebind;
	}

	public void setIsRebind(boolean value)
	{
		isRebind = value;
	}
}
