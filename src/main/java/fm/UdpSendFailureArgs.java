/*
 * Adds the exception the send threw, for example from a failed address lookup or a closed socket.
 */
package fm;

/**
 * Reports that a send has failed.
 */
public class UdpSendFailureArgs extends UdpOutputArgs
{
    private Exception exception;

    public UdpSendFailureArgs(UdpSocket socket, Object state, Exception exception)
    {
        super(socket, state);
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }
}
