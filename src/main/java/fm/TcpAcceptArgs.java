package fm;

/**
 * Arguments for a {@link TcpSocket} accept.
 */
public class TcpAcceptArgs extends SocketArgs
{
    public TcpAcceptArgs(Object state)
    {
        super(state);
    }
}
