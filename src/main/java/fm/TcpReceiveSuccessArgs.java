package fm;

/**
 * Reports the bytes one read returned; a message may arrive split over several receives.
 */
public class TcpReceiveSuccessArgs extends TcpOutputArgs
{
    private byte[] buffer;

    public TcpReceiveSuccessArgs(TcpSocket socket, Object state, byte[] buffer)
    {
        super(socket, state);
        this.buffer = buffer;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }
}
