package fm;

/**
 * Reports that a send has failed, and whether it failed by timing out.
 */
public class TcpSendFailureArgs extends TcpOutputArgs
{
    private Exception exception;
    private boolean timedOut;

    public TcpSendFailureArgs(TcpSocket socket, Object state, Exception exception, boolean timedOut)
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
