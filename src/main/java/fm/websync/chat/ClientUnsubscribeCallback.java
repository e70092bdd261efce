/*
 * Holds no state, so one instance can serve any number of steps. A context of any other type
 * throws ClassCastException.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.subscribers.ClientUnsubscribeArgs;

/**
 * Hands the ClientUnsubscribeArgs of a join or leave step to ClientExtensions.onClientUnsubscribe.
 */
class ClientUnsubscribeCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onClientUnsubscribe((ClientUnsubscribeArgs)context);
	}
}
