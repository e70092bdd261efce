/*
 * Wraps the target's handleDeferredBind as a SingleAction; the context is passed on untyped, and
 * any exception the handler throws is caught and dropped.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a deferred connect retry (its ConnectState) to the target client.
 */
class ConnectRetryForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	ConnectRetryForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward(context);
	}
	
	public void forward(Object e)
	{
		try
		{
			target.handleDeferredBind(e);
		}
		catch (Exception x) {}
	}
}
