/*
 * Carries the listening socket, the caller's state and the exception of a failed accept, for the
 * accept failure callback.
 */
package fm;

/**
 * Reports that an accept has failed.
 */
public class TcpAcceptFailureArgs extends TcpOutputArgs
{
    private Exception exception;

    public TcpAcceptFailureArgs(TcpSocket socket, Object state, Exception exception)
    {
        super(socket, state);
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }
}
