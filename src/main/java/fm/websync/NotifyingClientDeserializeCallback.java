/*
 * Applies one keyed JSON property to a NotifyingClient: invoke casts the context and delegates to
 * the codec, swallowing any exception it raises.
 */
package fm.websync;

import fm.DeserializeCallback;

final class NotifyingClientDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((NotifyingClient)context, json, key);
	}
	
	public void deserialize(NotifyingClient context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeNotifyingClientProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
