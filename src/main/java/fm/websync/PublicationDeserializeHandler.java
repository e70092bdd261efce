/*
 * Deserialization callback that casts its context to Publication and lets the codec set the
 * property named by key from the JSON, ignoring thrown exceptions.
 */
package fm.websync;

import fm.DeserializeCallback;

final class PublicationDeserializeHandler extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((Publication)context, json, key);
	}
	
	public void deserialize(Publication context, String json, String key)
	{
		try
		{
			JsonCodec.deserializePublicationProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
