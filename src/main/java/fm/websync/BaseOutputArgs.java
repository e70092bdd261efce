/*
 * Holds the client that made the call and the server's reply time; the timestamp starts as a
 * NullableDate wrapping null, not as a null reference.
 */
package fm.websync;

import fm.NullableDate;

/**
 * What every callback gets: the client and the server's time of the reply.
 */
public class BaseOutputArgs extends Extensible
{
	private Client client;
	private NullableDate timestamp = new NullableDate(null);

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client value)
	{
		client = value;
	}

	public NullableDate getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(NullableDate value)
	{
		timestamp = value;
	}
}
