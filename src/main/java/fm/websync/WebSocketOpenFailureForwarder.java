/*
 * Relays a WebSocket open failure from one client to another. invoke casts its context to
 * WebSocketOpenFailureArgs, and forward calls the target's onWebSocketOpenFailure, discarding any
 * exception thrown there.
 */
package fm.websync;

import fm.WebSocketOpenFailureArgs;
import fm.SingleAction;

/**
 * Forwards a WebSocket open failure to the target client.
 */
class WebSocketOpenFailureForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	WebSocketOpenFailureForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((WebSocketOpenFailureArgs)context);
	}
	
	public void forward(WebSocketOpenFailureArgs e)
	{
		try
		{
			target.onWebSocketOpenFailure(e);
		}
		catch (Exception x) {}
	}
}
