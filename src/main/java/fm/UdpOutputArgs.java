/*
 * Holds the socket and caller state unchanged for the success, failure and complete args built on
 * it. The state is passed back exactly as it was given with the operation.
 */
package fm;

/**
 * Base of what a {@link UdpSocket} reports for an operation: the socket and the state given
 * with the call. Virtual sockets pass no socket and keep theirs as a dynamic value.
 */
public class UdpOutputArgs extends Dynamic
{
    private UdpSocket socket;
    private Object state;

    public UdpOutputArgs(UdpSocket socket, Object state)
    {
        this.socket = socket;
        this.state = state;
    }

    public UdpSocket getSocket()
    {
        return socket;
    }

    public Object getState()
    {
        return state;
    }
}
