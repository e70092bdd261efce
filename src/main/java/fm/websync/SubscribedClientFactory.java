/*
 * Returns a fresh SubscribedClient from the JSON codec on each no-argument invoke; if the codec
 * throws, the result is null.
 */
package fm.websync;

import fm.EmptyFunction;

final class SubscribedClientFactory extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public SubscribedClient create()
	{
		SubscribedClient result = null;
		try
		{
			result = JsonCodec.createSubscribedClient();
		}
		catch (Exception x) {}
		return result;
	}
}
