/*
 * Adds either the server's reply or the exception that took its place; both are null until set.
 */
package fm.websync;

/**
 * Args of the response hooks: the server's reply (the same object the client goes on to handle,
 * so a hook may change it) or the exception in its place.
 */
public class BaseClientResponseEventArgs extends BaseClientEventArgs
{
	private Exception exception;
	/**
	 * The reference is kept as given, so changes a hook makes to the Message are the ones the
	 * client goes on to handle.
	 */
	private Message response;

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception value)
	{
		exception = value;
	}

	public Message getResponse()
	{
		return response;
	}

	public void setResponse(Message value)
	{
		response = value;
	}
}
