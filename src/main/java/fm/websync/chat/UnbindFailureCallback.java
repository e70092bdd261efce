/*
 * invoke casts its untyped context, so a context other than UnbindFailureArgs throws
 * ClassCastException; a null passes through.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.UnbindFailureArgs;

/**
 * Hands the UnbindFailureArgs of a join or leave step to ClientExtensions.onUnbindFailure.
 */
class UnbindFailureCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onUnbindFailure((UnbindFailureArgs)context);
	}
}
