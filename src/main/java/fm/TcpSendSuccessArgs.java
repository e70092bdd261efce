package fm;

/**
 * Reports that a send has succeeded.
 */
public class TcpSendSuccessArgs extends TcpOutputArgs
{
    public TcpSendSuccessArgs(TcpSocket socket, Object state)
    {
        super(socket, state);
    }
}
