/*
 * Relays a WebSocket open success from one client to another. invoke casts its context to
 * WebSocketOpenSuccessArgs, and forward calls the target's onWebSocketOpenSuccess, discarding any
 * exception thrown there.
 */
package fm.websync;

import fm.WebSocketOpenSuccessArgs;
import fm.SingleAction;

/**
 * Forwards a WebSocket open success to the target client.
 */
class WebSocketOpenSuccessForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	WebSocketOpenSuccessForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((WebSocketOpenSuccessArgs)context);
	}
	
	public void forward(WebSocketOpenSuccessArgs e)
	{
		try
		{
			target.onWebSocketOpenSuccess(e);
		}
		catch (Exception x) {}
	}
}
