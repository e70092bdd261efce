/*
 * Returns a fresh Notification from the JSON codec on each no-argument invoke; a throwing codec
 * produces null.
 */
package fm.websync;

import fm.EmptyFunction;

final class NotificationFactory extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Notification create()
	{
		Notification result = null;
		try
		{
			result = JsonCodec.createNotification();
		}
		catch (Exception x) {}
		return result;
	}
}
