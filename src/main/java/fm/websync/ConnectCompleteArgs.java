/*
 * Adds to the common callback args whether the finished connect was a reconnect.
 */
package fm.websync;

/**
 * Passed to the connect complete callbacks, after success or failure.
 */
public class ConnectCompleteArgs extends BaseOutputArgs
{
	private boolean isReconnect;

	public boolean getIsReconnect()
	{
		return isReconnect;
	}

	public void setIsReconnect(boolean value)
	{
		isReconnect = value;
	}
}
