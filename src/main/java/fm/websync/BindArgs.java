/*
 * Holds the records in one array behind both the single and plural accessors, plus the rebind
 * flags and three callbacks. Each constructor fills that array: a single record, or a key and JSON
 * value, becomes a one-element array, and an array passed in is kept as is, not copied.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.SingleAction;

/**
 * Arguments for bind: the records to bind to the client, and whether to bind them again after a
 * reconnect (by default yes, unless bind is called from inside a client callback).
 */
public class BindArgs extends BaseInputArgs
{
	Record[] records;
	private NullableBoolean autoRebind = new NullableBoolean();
	/**
	 * Package-private and false by default, so only code in this package can mark a bind as a
	 * rebind.
	 */
	private boolean isRebind;

	public BindArgs(Record[] records)
	{
		setRecords(records);
	}

	public BindArgs(Record record)
	{
		setRecord(record);
	}

	public BindArgs(String key, String valueJson)
	{
		setRecord(new Record(key, valueJson));
	}

	/**
	 * Returns the first record, or null when the array is null or empty.
	 */
	public Record getRecord()
	{
		return Extensible.sharedGetRecord(records);
	}

	public void setRecord(Record value)
	{
		records = Extensible.sharedSetRecord(value);
	}

	public Record[] getRecords()
	{
		return Extensible.sharedGetRecords(records);
	}

	public void setRecords(Record[] value)
	{
		records = Extensible.sharedSetRecords(value);
	}

	public NullableBoolean getAutoRebind()
	{
		return autoRebind;
	}

	public void setAutoRebind(NullableBoolean value)
	{
		autoRebind = value;
	}

	boolean getIsRebind()
	{
		return isRebind;
	}

	void setIsRebind(boolean value)
	{
		isRebind = value;
	}

	private SingleAction onSuccess;

	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}

	public void setOnSuccess(SingleAction value)
	{
		onSuccess = value;
	}

	private SingleAction onFailure;

	public SingleAction getOnFailure()
	{
		return onFailure;
	}

	public void setOnFailure(SingleAction value)
	{
		onFailure = value;
	}

	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}
}
