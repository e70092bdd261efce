/*
 * Wraps the target's handleStreamResponse as a SingleAction; invoke casts the context to
 * ClientEventArgs, and any exception from the handler is caught and dropped.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a stream (connect) response to the target client.
 */
class ConnectResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	ConnectResponseForwarder(Client source, Client target)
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
			target.handleStreamResponse(e);
		}
		catch (Exception x) {}
	}
}
