/*
 * Relays a notify response. invoke casts its context to ClientEventArgs, and forward passes it to
 * the target's handleNotifyResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a notify response to the target client.
 */
class NotifyResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	NotifyResponseForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((ClientEventArgs)context);
	}
	
	public void forward(ClientEventArgs e)
	{
		try
		{
			target.handleNotifyResponse(e);
		}
		catch (Exception x) {}
	}
}
