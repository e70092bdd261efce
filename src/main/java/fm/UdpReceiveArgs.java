/*
 * The state given here returns in every receive result through getState.
 */
package fm;

/**
 * Arguments for a {@link UdpSocket} receive.
 */
public class UdpReceiveArgs extends SocketArgs
{
    public UdpReceiveArgs(Object state)
    {
        super(state);
    }
}
