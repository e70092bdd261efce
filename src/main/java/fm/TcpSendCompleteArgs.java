package fm;

/**
 * Reports that a send has finished, after its success or failure.
 */
public class TcpSendCompleteArgs extends TcpOutputArgs
{
    public TcpSendCompleteArgs(TcpSocket socket, Object state)
    {
        super(socket, state);
    }
}
