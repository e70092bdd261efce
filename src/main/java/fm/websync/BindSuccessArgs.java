/*
 * Exposes the bound records read-only through the shared helpers; getRecord gives the first or
 * null, and only this package can assign the array.
 */
package fm.websync;

/**
 * Passed to the bind success callbacks, with the records the server bound.
 */
public class BindSuccessArgs extends BaseSuccessArgs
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
