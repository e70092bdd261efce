package fm;

/**
 * Reports that a connect has failed, and whether it failed by timing out.
 */
public class TcpConnectFailureArgs extends TcpOutputArgs
{
    private Exception exception;
    private boolean timedOut;

    public TcpConnectFailureArgs(TcpSocket socket, Object state, Exception exception, boolean timedOut)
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
