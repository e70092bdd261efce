package fm.websync;

import fm.SingleAction;

/**
 * Represents the parameters for the unbind operation.
 * The properties: key, keys, record, and records are stored in the same field.
 */
public class UnbindArgs extends BaseInputArgs
{
	/**
	 * Gets the key of the bound record.
	 */
	public String getKey() {
		// Key, keys, record and records all read and write this one field, so setting one replaces
		// the others.
		return Extensible.sharedGetKey(boundRecords);
	}
	
	/**
	 * Gets the keys of the bound records.
	 */
	public String[] getKeys() {
		return Extensible.sharedGetKeys(boundRecords);
	}
	
	/**
	 * The callback to invoke only if the unbind operation completes.
	 * 
	 */
	public SingleAction getOnComplete()
	{
		return onComplete;
	}
	
	/**
	 * The callback to invoke only if the unbind operation fails.
	 * 
	 */
	public SingleAction getOnFailure()
	{
		return onFailure;
	}
	
	/**
	 * The callback to invoke only if the unbind operation succeeds.
	 * 
	 */
	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}
	
	/**
	 * Gets the bound record.
	 */
	public Record getRecord() {
		return Extensible.sharedGetRecord(boundRecords);
	}
	
	/**
	 * Gets the bound records.
	 */
	public Record[] getRecords() {
		return Extensible.sharedGetRecords(boundRecords);
	}
	
	/**
	 * Shared storage for key, keys, record and records; the last setter called wins.
	 */
	Record[] boundRecords;
	
	public void setKey(String value) {
		// Replaces any records or keys set earlier.
		boundRecords = Extensible.sharedSetKey(value);
	}
	
	public void setKeys(String[] values) {
		// Replaces any key or records set earlier.
		boundRecords = Extensible.sharedSetKeys(values);
	}
	
	/**
	 * The callback to invoke only if the unbind operation completes.
	 * 
	 * @param value the callback
	 */
	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}
	
	/**
	 * The callback to invoke only if the unbind operation fails.
	 * 
	 * @param value the callback
	 */
	public void setOnFailure(SingleAction value)
	{
		onFailure = value;
	}
	
	/**
	 * The callback to invoke only if the unbind operation succeeds.
	 * 
	 * @param value the callback
	 */
	public void setOnSuccess(SingleAction value)
	{
		onSuccess = value;
	}
	
	public void setRecord(Record value) {
		// Replaces any key or keys set earlier.
		boundRecords = Extensible.sharedSetRecord(value);
	}
	
	public void setRecords(Record[] value) {
		// Replaces any single record or keys set earlier.
		boundRecords = Extensible.sharedSetRecords(value);
	}
	
	private SingleAction onComplete;
	private SingleAction onFailure;
	private SingleAction onSuccess;
	
	/**
	 * Creates an UnbindArgs instance for a key to persistent data.
	 * 
	 * @param key a key to persistent data
	 * 
	 */
	public UnbindArgs(String key) {
		// Each constructor sets just one of the four shared forms.
		setKey(key);
	}
	
	/**
	 * Creates an UnbindArgs instance for an array of persistent data.
	 * 
	 * @param records an array of persistent data
	 * 
	 */
	public UnbindArgs(Record[] records) {
		setRecords(records);
	}
	
	/**
	 * Creates an UnbindArgs instance for persistent data.
	 * 
	 * @param record persistent data
	 * 
	 */
	public UnbindArgs(Record record) {
		setRecord(record);
	}
	
	/**
	 * Creates an UnbindArgs instance for an array of keys to persistent data.
	 * 
	 * @param keys an array of keys to persistent data
	 * 
	 */
	public UnbindArgs(String[] keys) {
		setKeys(keys);
	}
}
