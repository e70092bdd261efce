/*
 * Relays a WebSocket stream failure from one client to another. invoke casts its context to
 * WebSocketStreamFailureArgs, and forward calls the target's onWebSocketStreamFailure, discarding
 * any exception thrown there.
 */
package fm.websync;

import fm.WebSocketStreamFailureArgs;
import fm.SingleAction;

/**
 * Forwards a WebSocket stream failure to the target client.
 */
class WebSocketStreamFailureForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	WebSocketStreamFailureForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((WebSocketStreamFailureArgs)context);
	}
	
	public void forward(WebSocketStreamFailureArgs e)
	{
		try
		{
			target.onWebSocketStreamFailure(e);
		}
		catch (Exception x) {}
	}
}
