/*
 * Relays a publish response. invoke casts its context to ClientEventArgs, and forward passes it to
 * the target's handlePublishResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards a publish response to the target client.
 */
class PublishResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	PublishResponseForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((ClientEventArgs)context);
	}
	
	public void forward(ClientEventArgs e)
	{
		try
		{
			target.handlePublishResponse(e);
		}
		catch (Exception x) {}
	}
}
