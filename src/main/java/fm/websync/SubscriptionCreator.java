/*
 * Creates a new Subscription through the JSON codec when invoked as a no-argument function,
 * returning null if creation throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class SubscriptionCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Subscription create()
	{
		Subscription result = null;
		try
		{
			result = JsonCodec.createSubscription();
		}
		catch (Exception x) {}
		return result;
	}
}
