/*
 * Mutable holder pairing connect arguments with an integer status; both start at null and zero
 * until set, with no checks on values.
 */
package fm.websync;

class ConnectState 
{
	private ConnectArgs connectArgs;
	private int status;

	public ConnectState() {
	}

	public ConnectArgs getConnectArgs() {
		return connectArgs;
	}

	public int getStatus() {
		return status;
	}

	public void setConnectArgs(ConnectArgs value) {
		connectArgs = value;
	}

	public void setStatus(int value) {
		status = value;
	}

}
