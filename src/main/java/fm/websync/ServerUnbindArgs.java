/*
 * Package code sets the records. getRecord and getRecords read them through the shared Extensible
 * helpers.
 */
package fm.websync;

/**
 * Passed to the OnServerUnbind callbacks when the server unbound records from the client.
 */
public class ServerUnbindArgs extends BaseOutputArgs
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
