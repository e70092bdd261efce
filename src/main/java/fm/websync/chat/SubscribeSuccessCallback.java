/*
 * invoke casts its untyped context, so anything other than SubscribeSuccessArgs throws
 * ClassCastException, and a null is passed through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.SubscribeSuccessArgs;

/**
 * Hands the SubscribeSuccessArgs of a join or leave step to ClientExtensions.onSubscribeSuccess.
 */
class SubscribeSuccessCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onSubscribeSuccess((SubscribeSuccessArgs)context);
	}
}
