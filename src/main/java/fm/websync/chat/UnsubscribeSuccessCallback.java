/*
 * invoke casts its untyped context, so a context other than UnsubscribeSuccessArgs throws
 * ClassCastException before the handler runs; a null passes through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.UnsubscribeSuccessArgs;

/**
 * Hands the UnsubscribeSuccessArgs of a join or leave step to
 * ClientExtensions.onUnsubscribeSuccess.
 */
class UnsubscribeSuccessCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onUnsubscribeSuccess((UnsubscribeSuccessArgs)context);
	}
}
