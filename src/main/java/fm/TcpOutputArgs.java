package fm;

/**
 * Base of what a {@link TcpSocket} reports for an operation: the socket and the state given
 * with the call. Virtual sockets pass no socket and keep theirs as a dynamic value.
 */
public class TcpOutputArgs extends Dynamic
{
    private TcpSocket socket;
    private Object state;

    public TcpOutputArgs(TcpSocket socket, Object state)
    {
        this.socket = socket;
        this.state = state;
    }

    public TcpSocket getSocket()
    {
        return socket;
    }

    public Object getState()
    {
        return state;
    }
}
