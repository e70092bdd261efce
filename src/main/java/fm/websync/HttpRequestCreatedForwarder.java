/*
 * Relays an HTTP request-created event to the target Client by casting invoke's untyped context
 * and calling the target's handler, swallowing any exception so the relay never throws.
 */
package fm.websync;

import fm.HttpRequestCreatedArgs;
import fm.SingleAction;

/**
 * Forwards an HTTP request-created event to the target client.
 */
class HttpRequestCreatedForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	HttpRequestCreatedForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((HttpRequestCreatedArgs)context);
	}
	
	public void forward(HttpRequestCreatedArgs e)
	{
		try
		{
			target.onHttpRequestCreated(e);
		}
		catch (Exception x) {}
	}
}
