/*
 * Relays a request-created event from a WebSocket transfer. invoke casts its context to
 * MessageRequestCreatedArgs, and forward calls the target's onRequestCreated, discarding any
 * exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a WebSocket request-created event to the target client.
 */
class WebSocketRequestCreatedForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	WebSocketRequestCreatedForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((MessageRequestCreatedArgs)context);
	}
	
	public void forward(MessageRequestCreatedArgs e)
	{
		try
		{
			target.onRequestCreated(e);
		}
		catch (Exception x) {}
	}
}
