/*
 * Relays a service response. invoke casts its context to ClientEventArgs, and forward passes it to
 * the target's handleServiceResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a service response to the target client.
 */
class ServiceResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	ServiceResponseForwarder(Client source, Client target)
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
			target.handleServiceResponse(e);
		}
		catch (Exception x) {}
	}
}
