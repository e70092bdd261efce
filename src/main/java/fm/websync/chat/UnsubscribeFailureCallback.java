/*
 * invoke casts its untyped context, so a context other than UnsubscribeFailureArgs throws
 * ClassCastException before the handler runs; a null passes through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.UnsubscribeFailureArgs;

/**
 * Hands the UnsubscribeFailureArgs of a join or leave step to
 * ClientExtensions.onUnsubscribeFailure.
 */
class UnsubscribeFailureCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onUnsubscribeFailure((UnsubscribeFailureArgs)context);
	}
}
