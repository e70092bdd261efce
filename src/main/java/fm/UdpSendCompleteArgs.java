/*
 * sendAsync raises this last for every send, whether or not it succeeded.
 */
package fm;

/**
 * Reports that a send has finished, after its success or failure.
 */
public class UdpSendCompleteArgs extends UdpOutputArgs
{
    public UdpSendCompleteArgs(UdpSocket socket, Object state)
    {
        super(socket, state);
    }
}
