/*
 * Plain holder of a message and the action its reply is handed to. Both fields stay null until
 * set.
 */
package fm.websync;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A message waiting to be sent, with the handler its reply goes to.
 */
class PendingRequest extends Dynamic
{
	private Message message;
	private SingleAction responseHandler;

	public Message getMessage()
	{
		return message;
	}

	public void setMessage(Message value)
	{
		message = value;
	}

	public SingleAction getResponseHandler()
	{
		return responseHandler;
	}

	public void setResponseHandler(SingleAction value)
	{
		responseHandler = value;
	}
}
