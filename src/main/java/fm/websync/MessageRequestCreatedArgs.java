/*
 * Event arguments holding one MessageRequestArgs; getSender reads through to its sender, so a
 * later change shows here.
 */
package fm.websync;

/**
 * Raised before a request is sent.
 */
public class MessageRequestCreatedArgs
{
	private MessageRequestArgs requestArgs;

	public MessageRequestCreatedArgs(MessageRequestArgs requestArgs)
	{
		this.requestArgs = requestArgs;
	}

	public MessageRequestArgs getRequestArgs()
	{
		return requestArgs;
	}

	public Object getSender()
	{
		return requestArgs.getSender();
	}
}
