package fm;

/**
 * Reports that a receive has finished, after its success or failure.
 */
public class TcpReceiveCompleteArgs extends TcpOutputArgs
{
    public TcpReceiveCompleteArgs(TcpSocket socket, Object state)
    {
        super(socket, state);
    }
}
