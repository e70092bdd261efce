/*
 * The records are read through the shared Extensible helpers. forced is false by default, and only
 * code in this package can set it.
 */
package fm.websync;

/**
 * Passed to the unbind success callbacks; forced is set when the client dropped the records itself
 * (disconnect or stream failure).
 */
public class UnbindSuccessArgs extends BaseSuccessArgs
{
	Record[] records;
	boolean forced;

	public Record getRecord()
	{
		return Extensible.sharedGetRecord(records);
	}

	public Record[] getRecords()
	{
		return Extensible.sharedGetRecords(records);
	}

	public boolean getForced()
	{
		return forced;
	}
}
