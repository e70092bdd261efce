/*
 * Relays an HTTP response-received event to the target Client by casting invoke's untyped context
 * and calling the target's handler, swallowing any exception so the relay never throws.
 */
package fm.websync;

import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

/**
 * Forwards an HTTP response-received event to the target client.
 */
class HttpResponseReceivedForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	HttpResponseReceivedForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((HttpResponseReceivedArgs)context);
	}
	
	public void forward(HttpResponseReceivedArgs e)
	{
		try
		{
			target.onHttpResponseReceived(e);
		}
		catch (Exception x) {}
	}
}
