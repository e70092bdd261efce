/*
 * invoke casts its untyped context, so anything other than SubscribeFailureArgs throws
 * ClassCastException, and a null is passed through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.SubscribeFailureArgs;

/**
 * Hands the SubscribeFailureArgs of a join or leave step to ClientExtensions.onSubscribeFailure.
 */
class SubscribeFailureCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onSubscribeFailure((SubscribeFailureArgs)context);
	}
}
