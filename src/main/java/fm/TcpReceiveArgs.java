package fm;

/**
 * Arguments for a {@link TcpSocket} receive.
 */
public class TcpReceiveArgs extends SocketArgs
{
    private int timeout;

    public TcpReceiveArgs(Object state)
    {
        super(state);
    }

    /**
     * The milliseconds to wait for data before the receive fails as timed out; 0 waits for ever.
     */
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }
}
