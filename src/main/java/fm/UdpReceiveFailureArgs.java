/*
 * Adds the exception that ended the receive to the socket and the state. A receive ended by close
 * is reported this way too.
 */
package fm;

/**
 * Reports that a receive has failed.
 */
public class UdpReceiveFailureArgs extends UdpOutputArgs
{
    private Exception exception;

    public UdpReceiveFailureArgs(UdpSocket socket, Object state, Exception exception)
    {
        super(socket, state);
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }
}
