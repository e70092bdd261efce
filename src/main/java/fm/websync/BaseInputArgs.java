/*
 * Carries the per-call options that every method's args class inherits, next to its extensions.
 * The timeout and synchronous holders start as fresh, empty nullable objects rather than null, so
 * their getters return an object unless a caller sets null.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.NullableInteger;

/**
 * What every client method takes besides its own arguments: a URL and timeout that override the
 * client's, whether to send synchronously, and whether the call is a retry.
 */
public class BaseInputArgs extends Extensible
{
	/**
	 * Null until set.
	 */
	private String requestUrl;
	private NullableInteger requestTimeout = new NullableInteger();
	private NullableBoolean synchronous = new NullableBoolean();
	private boolean isRetry;

	public String getRequestUrl()
	{
		return requestUrl;
	}

	public void setRequestUrl(String value)
	{
		requestUrl = value;
	}

	public NullableInteger getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(NullableInteger value)
	{
		requestTimeout = value;
	}

	public NullableBoolean getSynchronous()
	{
		return synchronous;
	}

	public void setSynchronous(NullableBoolean value)
	{
		synchronous = value;
	}

	public boolean getIsRetry()
	{
		return isRetry;
	}

	public void setIsRetry(boolean value)
	{
		isRetry = value;
	}
}
