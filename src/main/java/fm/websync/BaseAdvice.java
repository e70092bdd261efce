/*
 * Holds the two advice values the server can send. Each starts as an empty nullable wrapper and
 * not as null, so a reader can test for "no advice" without a null check unless the setter was
 * given null.
 */
package fm.websync;

import fm.NullableInteger;

/**
 * The server's advice for the stream: how long to wait before the next connect (ms) and what to
 * do after a failed one.
 */
public class BaseAdvice
{
	private NullableInteger interval = new NullableInteger();
	/**
	 * Wraps null, so a fresh BaseAdvice carries no reconnect advice.
	 */
	private NullableReconnect reconnect = new NullableReconnect(null);

	public NullableInteger getInterval()
	{
		return interval;
	}

	public void setInterval(NullableInteger value)
	{
		interval = value;
	}

	public NullableReconnect getReconnect()
	{
		return reconnect;
	}

	public void setReconnect(NullableReconnect value)
	{
		reconnect = value;
	}
}
