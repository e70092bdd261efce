package fm;

/**
 * Reports that an accept has finished, after its success or failure.
 */
public class TcpAcceptCompleteArgs extends TcpOutputArgs
{
    public TcpAcceptCompleteArgs(TcpSocket socket, Object state)
    {
        super(socket, state);
    }
}
