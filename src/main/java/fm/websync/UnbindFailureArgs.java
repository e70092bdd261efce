/*
 * Package code sets the records of the failed unbind, which are read through the shared Extensible
 * helpers.
 */
package fm.websync;

/**
 * Passed to the unbind failure callbacks.
 */
public class UnbindFailureArgs extends BaseFailureArgs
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
}
