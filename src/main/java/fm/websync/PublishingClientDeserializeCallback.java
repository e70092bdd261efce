/*
 * Applies one keyed JSON property to a PublishingClient: invoke casts the context to
 * PublishingClient and delegates to the codec, swallowing any exception it raises.
 */
package fm.websync;

import fm.DeserializeCallback;

final class PublishingClientDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((PublishingClient)context, json, key);
	}
	
	public void deserialize(PublishingClient context, String json, String key)
	{
		try
		{
			JsonCodec.deserializePublishingClientProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
