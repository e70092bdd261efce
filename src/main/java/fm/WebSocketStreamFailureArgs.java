/*
 * Holds the reason the connection ended: the client's recorded error, or an exception naming the
 * side that closed, the code and the reason.
 */
package fm;

/**
 * Raised when an open {@link WebSocket} has ended without being closed by its owner.
 */
public class WebSocketStreamFailureArgs
{
    private Exception exception;

    public WebSocketStreamFailureArgs(Exception exception)
    {
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }
}
