/*
 * Plain holder for one batch of requests. The array keeps the order they were sent in, the untyped
 * map finds them by id, and connect starts as false.
 */
package fm.websync;

import java.util.HashMap;

/**
 * The requests sent together, by message id, and whether they are the stream's connect.
 */
class RequestContext
{
	private PendingRequest[] requests;
	private HashMap requestsById;
	private boolean connect;

	public PendingRequest[] getRequests()
	{
		return requests;
	}

	public void setRequests(PendingRequest[] value)
	{
		requests = value;
	}

	public HashMap getRequestsById()
	{
		return requestsById;
	}

	public void setRequestsById(HashMap value)
	{
		requestsById = value;
	}

	public boolean isConnect()
	{
		return connect;
	}

	public void setConnect(boolean value)
	{
		connect = value;
	}
}
