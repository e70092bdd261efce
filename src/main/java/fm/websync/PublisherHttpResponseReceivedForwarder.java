/*
 * Action that relays an HTTP-response-received event to the target publisher's
 * onHttpResponseReceived. The context must be an HttpResponseReceivedArgs; handler exceptions are
 * discarded, but a bad cast in invoke still throws.
 */
package fm.websync;

import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

class PublisherHttpResponseReceivedForwarder extends SingleAction
{
	final Publisher source;
	final Publisher target;
	
	PublisherHttpResponseReceivedForwarder(Publisher source, Publisher target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		publish((HttpResponseReceivedArgs)context);
	}
	
	public void publish(HttpResponseReceivedArgs e)
	{
		try
		{
			target.onHttpResponseReceived(e);
		}
		catch (Exception x) {}
	}
}
