/*
 * Builds a new NotifyingClient through the JSON codec when invoked as a no-argument function,
 * returning null if creation throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class NotifyingClientCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public NotifyingClient create()
	{
		NotifyingClient result = null;
		try
		{
			result = JsonCodec.createNotifyingClient();
		}
		catch (Exception x) {}
		return result;
	}
}
