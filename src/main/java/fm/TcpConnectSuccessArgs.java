package fm;

/**
 * Reports that a connect has succeeded; the socket is now connected.
 */
public class TcpConnectSuccessArgs extends TcpOutputArgs
{
    public TcpConnectSuccessArgs(TcpSocket socket, Object state)
    {
        super(socket, state);
    }
}
