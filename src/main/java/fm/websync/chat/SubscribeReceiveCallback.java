/*
 * invoke casts its untyped context, so anything other than SubscribeReceiveArgs throws
 * ClassCastException, and a null is passed through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.SubscribeReceiveArgs;

/**
 * Hands the SubscribeReceiveArgs of a join or leave step to ClientExtensions.onSubscribeReceive.
 */
class SubscribeReceiveCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onSubscribeReceive((SubscribeReceiveArgs)context);
	}
}
