/*
 * Adapts the target client's bind response handler to a SingleAction. Invoke casts its context to
 * ClientEventArgs and passes it on, and any exception from the handler is caught and dropped.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a bind response to the target client.
 */
class BindResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	BindResponseForwarder(Client source, Client target)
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
			target.handleBindResponse(e);
		}
		catch (Exception x) {}
	}
}
