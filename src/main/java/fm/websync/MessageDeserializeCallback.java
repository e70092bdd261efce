/*
 * Fills one keyed property of a Message from JSON: invoke casts the context to Message and
 * delegates to the codec, ignoring any exception it throws.
 */
package fm.websync;

import fm.DeserializeCallback;

final class MessageDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((Message)context, json, key);
	}
	
	public void deserialize(Message context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeMessageProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
