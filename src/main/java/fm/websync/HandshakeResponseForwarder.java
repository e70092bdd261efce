package fm.websync;

import fm.SingleAction;

/**
 * Forwards a handshake response to the target client.
 */
class HandshakeResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	HandshakeResponseForwarder(Client source, Client target)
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
			target.handleConnectResponse(e);
		}
		catch (Exception x) {}
	}
}
