/*
 * Reports the connection type agreed for the stream and whether this connect was a reconnect; both
 * are plain fields with setters, starting as null and false.
 */
package fm.websync;

/**
 * Passed to the connect success callbacks, with the connection type agreed with the server.
 */
public class ConnectSuccessArgs extends BaseSuccessArgs
{
	private ConnectionType connectionType;

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(ConnectionType value)
	{
		connectionType = value;
	}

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
