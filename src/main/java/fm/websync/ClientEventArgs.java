/*
 * Holds either the reply messages or the exception for one request; getResponse and getStatus read
 * only the first message.
 */
package fm.websync;

import fm.Dynamic;

/**
 * The outcome of one request as the client's handlers see it: the reply messages or the
 * exception, with the request's dynamic values (its method args among them).
 */
class ClientEventArgs extends Dynamic
{
	private Exception exception;
	private Message[] messages;

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception value)
	{
		exception = value;
	}

	public Message[] getMessages()
	{
		return messages;
	}

	public void setMessages(Message[] value)
	{
		messages = value;
	}

	public void setMessage(Message value)
	{
		// Replaces any earlier messages with a one-element array.
		setMessages(new Message[] { value });
	}

	/**
	 * The first message, or null.
	 */
	public Message getResponse()
	{
		return messages == null || messages.length == 0 ? null : messages[0];
	}

	/**
	 * The code leading a Bayeux error such as "801::Forbidden", or 0.
	 */
	public int getStatus()
	{
		String error = getResponse() == null ? null : getResponse().getError();
		int colon = error == null ? -1 : error.indexOf(':');
		try
		{
			// "801::Forbidden" has its first colon at index 3, so "801" parses to 801; a colon at
			// index 0, no colon, or a non-numeric prefix such as "abc:x" gives 0.
			return colon > 0 ? Integer.parseInt(error.substring(0, colon)) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
