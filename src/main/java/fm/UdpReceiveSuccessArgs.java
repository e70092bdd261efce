/*
 * Carries one datagram's bytes with the sender's address and port, plus a count of the packets
 * dropped before it.
 */
package fm;

/**
 * Reports a received datagram and its sender.
 */
public class UdpReceiveSuccessArgs extends UdpOutputArgs
{
    /**
     * Stored as passed and not copied here, so the array is shared with whoever built these args.
     */
    private byte[] buffer;
    private String remoteIPAddress;
    private int remotePort;
    /**
     * UdpSocket.raiseReceiveSuccess always passes 0 here.
     */
    private int discardedPacketCount;

    public UdpReceiveSuccessArgs(UdpSocket socket, Object state, byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount)
    {
        super(socket, state);
        this.buffer = buffer;
        this.remoteIPAddress = remoteIPAddress;
        this.remotePort = remotePort;
        this.discardedPacketCount = discardedPacketCount;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public String getRemoteIPAddress()
    {
        return remoteIPAddress;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * The packets dropped before this one because the receive queue was full, as far as the
     * socket can see them (a system socket drops without telling, so it reports 0).
     */
    public int getDiscardedPacketCount()
    {
        return discardedPacketCount;
    }
}
