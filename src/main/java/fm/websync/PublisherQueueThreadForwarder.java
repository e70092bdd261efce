/*
 * Action that runs the target queue's processQueue on the ManagedThread passed as context.
 * Exceptions from processing are swallowed, while a non-thread context fails at the cast.
 */
package fm.websync;

import fm.ManagedThread;
import fm.SingleAction;

class PublisherQueueThreadForwarder extends SingleAction
{
	final PublisherQueue source;
	final PublisherQueue target;
	
	PublisherQueueThreadForwarder(PublisherQueue source, PublisherQueue target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		enqueue((ManagedThread)context);
	}
	
	public void enqueue(ManagedThread thread)
	{
		try
		{
			target.processQueue(thread);
		}
		catch (Exception x) {}
	}
}
