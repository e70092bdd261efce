/*
 * Describes the client that sent a notification: a nullable client id plus a map of bound records,
 * with JSON conversion delegated to JsonCodec.
 */
package fm.websync;

import fm.HashMapExtensions;
import fm.Holder;
import fm.NullableGuid;
import fm.Serializable;

import java.util.HashMap;

public class NotifyingClient extends Serializable
{
	public static NotifyingClient fromJson(String json)
	{
		return JsonCodec.deserializeNotifyingClient(json);
	}

	private HashMap boundRecords;

	public HashMap getBoundRecords()
	{
		return boundRecords;
	}

	/**
	 * Returns null when the map is null or has no entry for the key, and otherwise the record's
	 * JSON value.
	 */
	public String getBoundRecordValueJson(String key)
	{
		String valueJson;
		if (getBoundRecords() == null)
		{
			valueJson = null;
		}
		else
		{
			Holder result = new Holder(null);
			boolean wasRetrieved = HashMapExtensions.tryGetValue(getBoundRecords(), key, result);
			Record record = (Record) result.getValue();
			valueJson = !wasRetrieved ? null : record.getValueJson();
		}
		return valueJson;
	}

	/**
	 * Defaults to an empty NullableGuid, which the two-argument constructor replaces.
	 */
	private NullableGuid clientId = new NullableGuid();

	public NullableGuid getClientId()
	{
		return clientId;
	}

	/**
	 * The default constructor starts with an empty record map, while the other constructor stores
	 * whatever map it is given, null included.
	 */
	public NotifyingClient()
	{
		this.setBoundRecords( new HashMap());
	}

	public NotifyingClient(NullableGuid clientId, HashMap boundRecords)
	{
		this.setClientId(clientId);
		this.setBoundRecords(boundRecords);
	}

	public void setBoundRecords(HashMap value)
	{
		this.boundRecords = value;
	}

	public void setClientId(NullableGuid value)
	{
		this.clientId = value;
	}

	public String toJson()
	{
		return NotifyingClient.toJson(this);
	}

	public static String toJson(NotifyingClient notifyingClient)
	{
		return JsonCodec.serializeNotifyingClient(notifyingClient);
	}
}
