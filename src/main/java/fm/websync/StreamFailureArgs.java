/*
 * Unlike most result args, the connect args here have a public setter, so a failure callback can
 * put different connect args in place.
 */
package fm.websync;

/**
 * Passed to the stream failure callbacks, before the client reconnects with the connect args (if
 * retry stays set).
 */
public class StreamFailureArgs extends BaseFailureArgs
{
	private ConnectArgs connectArgs;

	public ConnectArgs getConnectArgs()
	{
		return connectArgs;
	}

	public void setConnectArgs(ConnectArgs value)
	{
		connectArgs = value;
	}
}
