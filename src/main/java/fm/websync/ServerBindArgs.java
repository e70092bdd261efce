/*
 * Package code sets the records. getRecord and getRecords read them through the shared Extensible
 * helpers.
 */
package fm.websync;

/**
 * Passed to the OnServerBind callbacks when the server bound records to the client.
 */
public class ServerBindArgs extends BaseOutputArgs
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
