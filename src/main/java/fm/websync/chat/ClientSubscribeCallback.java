/*
 * Holds no state, so one instance can serve any number of steps. A context of any other type
 * throws ClassCastException.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.subscribers.ClientSubscribeArgs;

/**
 * Hands the ClientSubscribeArgs of a join or leave step to ClientExtensions.onClientSubscribe.
 */
class ClientSubscribeCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onClientSubscribe((ClientSubscribeArgs)context);
	}
}
