/*
 * Serves as a send callback. invoke casts its context to MessageResponseArgs, and forward hands
 * the reply to the target's handleMessageResponse, discarding any exception thrown there.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Forwards the response of a sent request to the target client.
 */
class MessageSendCallback extends SingleAction
{
	final Client source;
	final Client target;
	
	MessageSendCallback(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((MessageResponseArgs)context);
	}
	
	public void forward(MessageResponseArgs e)
	{
		try
		{
			target.handleMessageResponse(e);
		}
		catch (Exception x) {}
	}
}
