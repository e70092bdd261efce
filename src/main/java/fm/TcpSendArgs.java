package fm;

/**
 * Arguments for a {@link TcpSocket} send.
 */
public class TcpSendArgs extends SocketArgs
{
    private byte[] buffer;
    private int timeout;
    TimeoutTimer timer;

    public TcpSendArgs(byte[] buffer, Object state)
    {
        super(state);
        this.buffer = buffer;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * The milliseconds the send may take before it fails as timed out; 0 waits for ever.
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
