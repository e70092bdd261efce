/*
 * Wraps a reply for the response-received event. The sender is read through the reply's request
 * args on each call, so it is never stored here and always matches that request.
 */
package fm.websync;

/**
 * Raised when the reply to a request has arrived, before it is handed back.
 */
public class MessageResponseReceivedArgs
{
	private MessageResponseArgs responseArgs;

	public MessageResponseReceivedArgs(MessageResponseArgs responseArgs)
	{
		this.responseArgs = responseArgs;
	}

	public MessageResponseArgs getResponseArgs()
	{
		return responseArgs;
	}

	public Object getSender()
	{
		return responseArgs.getRequestArgs().getSender();
	}
}
