/*
 * Sets one keyed property of a Notification from JSON: invoke casts the context to Notification
 * and passes it to the codec, discarding codec exceptions.
 */
package fm.websync;

import fm.DeserializeCallback;

final class NotificationDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((Notification)context, json, key);
	}
	
	public void deserialize(Notification context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeNotificationProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
