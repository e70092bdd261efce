/*
 * Deserialization callback that treats its context as a Record and has the codec set the property
 * named by key from the JSON, discarding exceptions.
 */
package fm.websync;

import fm.DeserializeCallback;

final class RecordDeserializeHandler extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((Record)context, json, key);
	}
	
	public void deserialize(Record context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeRecordProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
