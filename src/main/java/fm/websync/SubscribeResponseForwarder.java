/*
 * Relays a subscribe response. invoke casts its context to ClientEventArgs, and forward passes it
 * to the target's handleSubscribeResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a subscribe response to the target client.
 */
class SubscribeResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	SubscribeResponseForwarder(Client source, Client target)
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
			target.handleSubscribeResponse(e);
		}
		catch (Exception x) {}
	}
}
