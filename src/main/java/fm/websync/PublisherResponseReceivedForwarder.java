/*
 * Action that relays a message-response-received event to the target publisher's
 * onResponseReceived. invoke casts the context to MessageResponseReceivedArgs, and handler
 * exceptions are discarded.
 */
package fm.websync;

import fm.SingleAction;

class PublisherResponseReceivedForwarder extends SingleAction
{
	final Publisher source;
	final Publisher target;
	
	PublisherResponseReceivedForwarder(Publisher source, Publisher target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		publish((MessageResponseReceivedArgs)context);
	}
	
	public void publish(MessageResponseReceivedArgs e)
	{
		try
		{
			target.onResponseReceived(e);
		}
		catch (Exception x) {}
	}
}
