/*
 * Wraps the target's handleDeferredConnect as a SingleAction; the context is passed on untyped,
 * and any exception the handler throws is caught and dropped.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a deferred long poll (its ConnectResult) to the target client.
 */
class ConnectDeferredForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	ConnectDeferredForwarder(Client source, Client target)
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
			target.handleDeferredConnect(e);
		}
		catch (Exception x) {}
	}
}
