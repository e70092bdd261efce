/*
 * Adds whether the failed connect was a reconnect to the exception and retry flag it inherits.
 */
package fm.websync;

/**
 * Passed to the connect failure callbacks; setting retry decides whether the handshake is tried
 * again.
 */
public class ConnectFailureArgs extends BaseFailureArgs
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
