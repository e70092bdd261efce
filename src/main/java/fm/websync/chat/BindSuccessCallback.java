/*
 * Holds no state, so one instance can serve any number of steps. A context of any other type
 * throws ClassCastException.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.BindSuccessArgs;

/**
 * Hands the BindSuccessArgs of a join or leave step to ClientExtensions.onBindSuccess.
 */
class BindSuccessCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onBindSuccess((BindSuccessArgs)context);
	}
}
