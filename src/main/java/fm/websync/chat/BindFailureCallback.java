/*
 * Holds no state, so one instance can serve any number of steps. A context of any other type
 * throws ClassCastException.
 */
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.BindFailureArgs;

/**
 * Hands the BindFailureArgs of a join or leave step to ClientExtensions.onBindFailure.
 */
class BindFailureCallback extends SingleAction
{
	@Override
	public void invoke(Object context)
	{
		ClientExtensions.onBindFailure((BindFailureArgs)context);
	}
}
