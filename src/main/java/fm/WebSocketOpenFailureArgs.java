/*
 * Holds the exception that ended the open: either the handshake's own error or the timeout
 * exception WebSocket creates.
 */
package fm;

/**
 * Raised when a {@link WebSocket} could not be opened.
 */
public class WebSocketOpenFailureArgs
{
    private Exception exception;

    public WebSocketOpenFailureArgs(Exception exception)
    {
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }
}
