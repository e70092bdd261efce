/*
 * Action that relays an HTTP-request-created event to the target publisher's onHttpRequestCreated.
 * invoke casts the context to HttpRequestCreatedArgs; exceptions from the handler are swallowed,
 * though a wrong context type still fails at the cast.
 */
package fm.websync;

import fm.HttpRequestCreatedArgs;
import fm.SingleAction;

class PublisherHttpRequestCreatedForwarder extends SingleAction
{
	final Publisher source;
	final Publisher target;
	
	PublisherHttpRequestCreatedForwarder(Publisher source, Publisher target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		publish((HttpRequestCreatedArgs)context);
	}
	
	public void publish(HttpRequestCreatedArgs e)
	{
		try
		{
			target.onHttpRequestCreated(e);
		}
		catch (Exception x) {}
	}
}
