package fm;

/**
 * Reports an accepted connection; getSocket is the listening socket.
 */
public class TcpAcceptSuccessArgs extends TcpOutputArgs
{
    private TcpSocket acceptSocket;

    public TcpAcceptSuccessArgs(TcpSocket socket, Object state, TcpSocket acceptSocket)
    {
        super(socket, state);
        this.acceptSocket = acceptSocket;
    }

    public TcpSocket getAcceptSocket()
    {
        return acceptSocket;
    }
}
