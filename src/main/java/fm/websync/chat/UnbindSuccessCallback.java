/*
 * invoke casts its untyped context, so a context other than UnbindSuccessArgs throws
 * ClassCastException; a null passes through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.UnbindSuccessArgs;

/**
 * Hands the UnbindSuccessArgs of a join or leave step to ClientExtensions.onUnbindSuccess.
 */
class UnbindSuccessCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onUnbindSuccess((UnbindSuccessArgs)context);
	}
}
