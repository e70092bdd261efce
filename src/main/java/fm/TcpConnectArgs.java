package fm;

/**
 * Arguments for a {@link TcpSocket} connect. Only success or failure is raised.
 */
public class TcpConnectArgs extends Dynamic
{
    private String ipAddress;
    private int port;
    private Object state;
    private int timeout;
    private SingleAction onSuccess;
    private SingleAction onFailure;

    public TcpConnectArgs(String ipAddress, int port, Object state)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        this.state = state;
    }

    public String getIPAddress()
    {
        return ipAddress;
    }

    public int getPort()
    {
        return port;
    }

    public Object getState()
    {
        return state;
    }

    /**
     * The milliseconds to wait for the connection before it fails as timed out; 0 waits as long
     * as the system does.
     */
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public SingleAction getOnSuccess()
    {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction onSuccess)
    {
        this.onSuccess = onSuccess;
    }

    public SingleAction getOnFailure()
    {
        return onFailure;
    }

    public void setOnFailure(SingleAction onFailure)
    {
        this.onFailure = onFailure;
    }
}
