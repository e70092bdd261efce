/*
 * Mutable holder pairing connect arguments with a connected flag; the fields start as null and
 * false until their setters run, and nothing is validated.
 */
package fm.websync;

class ConnectResult 
{
	private ConnectArgs connectArgs;
	private boolean connected;

	public ConnectResult() {
	}

	public ConnectArgs getConnectArgs() {
		return connectArgs;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnectArgs(ConnectArgs value) {
		connectArgs = value;
	}

	public void setConnected(boolean value) {
		connected = value;
	}

}
