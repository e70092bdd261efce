/*
 * Two plain ints that the backoff reads to choose the next wait; both are 0 until set.
 */
package fm.websync;

/**
 * Passed to the connect retry backoff: how many retries came before, and the delay (ms) the last
 * one waited.
 */
public class BackoffArgs
{
	private int retryCount;
	/**
	 * Despite its name, the doc above says this holds the delay in milliseconds that the last
	 * retry waited.
	 */
	private int retryAttempt;

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int value)
	{
		retryCount = value;
	}

	public int getRetryAttempt()
	{
		return retryAttempt;
	}

	public void setRetryAttempt(int value)
	{
		retryAttempt = value;
	}
}
