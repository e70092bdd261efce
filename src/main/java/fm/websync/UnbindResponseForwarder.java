/*
 * Relays an unbind response. invoke casts its context to ClientEventArgs, and forward passes it to
 * the target's handleUnbindResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards an unbind response to the target client.
 */
class UnbindResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	UnbindResponseForwarder(Client source, Client target)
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
			target.handleUnbindResponse(e);
		}
		catch (Exception x) {}
	}
}
