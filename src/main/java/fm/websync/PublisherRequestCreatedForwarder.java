/*
 * Action that relays a message-request-created event to the target publisher's onRequestCreated,
 * casting the context to MessageRequestCreatedArgs and dropping handler exceptions.
 */
package fm.websync;

import fm.SingleAction;

class PublisherRequestCreatedForwarder extends SingleAction
{
	final Publisher source;
	final Publisher target;
	
	PublisherRequestCreatedForwarder(Publisher source, Publisher target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		publish((MessageRequestCreatedArgs)context);
	}
	
	public void publish(MessageRequestCreatedArgs e)
	{
		try
		{
			target.onRequestCreated(e);
		}
		catch (Exception x) {}
	}
}
