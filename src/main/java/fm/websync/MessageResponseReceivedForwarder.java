/*
 * Relays a response-received event from one client to another. invoke casts its context to
 * MessageResponseReceivedArgs, and forward calls the target's onResponseReceived, discarding any
 * exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a response-received event to the target client.
 */
class MessageResponseReceivedForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	MessageResponseReceivedForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((MessageResponseReceivedArgs)context);
	}
	
	public void forward(MessageResponseReceivedArgs e)
	{
		try
		{
			target.onResponseReceived(e);
		}
		catch (Exception x) {}
	}
}
