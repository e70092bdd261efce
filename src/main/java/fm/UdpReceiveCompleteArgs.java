/*
 * Carries only the socket and the state, with no data and no error.
 */
package fm;

/**
 * Reports that a receive has finished, after its success or failure.
 */
public class UdpReceiveCompleteArgs extends UdpOutputArgs
{
    public UdpReceiveCompleteArgs(UdpSocket socket, Object state)
    {
        super(socket, state);
    }
}
