/*
 * Wraps the target's handleDisconnectResponse as a SingleAction; invoke casts the context to
 * ClientEventArgs, which throws outside the try for any other type, and handler exceptions are
 * dropped.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a disconnect response to the target client.
 */
class DisconnectResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	DisconnectResponseForwarder(Client source, Client target)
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
			target.handleDisconnectResponse(e);
		}
		catch (Exception x) {}
	}
}
