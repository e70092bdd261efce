/*
 * Carries the outcome of one request: the request args fixed at construction, plus reply messages
 * and an exception, each set separately and null until set.
 */
package fm.websync;

/**
 * The reply to a request: its messages, or the exception that kept them from arriving.
 */
public class MessageResponseArgs
{
	private MessageRequestArgs requestArgs;
	private Message[] messages;
	private Exception exception;

	public MessageResponseArgs(MessageRequestArgs requestArgs)
	{
		this.requestArgs = requestArgs;
	}

	public MessageRequestArgs getRequestArgs()
	{
		return requestArgs;
	}

	public Message[] getMessages()
	{
		return messages;
	}

	public void setMessages(Message[] value)
	{
		messages = value;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception value)
	{
		exception = value;
	}
}
