/*
 * sendAsync raises this only when send returned without throwing.
 */
package fm;

/**
 * Reports that a send has succeeded.
 */
public class UdpSendSuccessArgs extends UdpOutputArgs
{
    public UdpSendSuccessArgs(UdpSocket socket, Object state)
    {
        super(socket, state);
    }
}
