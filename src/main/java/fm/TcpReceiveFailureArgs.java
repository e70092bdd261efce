package fm;

/**
 * Reports that a receive has failed, and whether it failed by timing out.
 */
public class TcpReceiveFailureArgs extends TcpOutputArgs
{
    private Exception exception;
    private boolean timedOut;

    public TcpReceiveFailureArgs(TcpSocket socket, Object state, Exception exception, boolean timedOut)
    {
        super(socket, state);
        this.exception = exception;
        this.timedOut = timedOut;
    }

    public Exception getException()
    {
        return exception;
    }

    public boolean getTimedOut()
    {
        return timedOut;
    }
}
