/*
 * Applies one keyed JSON property to a SubscribedClient: invoke casts the context to
 * SubscribedClient and delegates to the codec, swallowing codec exceptions.
 */
package fm.websync;

import fm.DeserializeCallback;

final class SubscribedClientDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((SubscribedClient)context, json, key);
	}
	
	public void deserialize(SubscribedClient context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeSubscribedClientProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
