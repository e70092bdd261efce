/*
 * Exposes the client, peer and data of one relayed message, reading each from the allocation and
 * the Data indication on every call.
 */
package fm.icelink;

/**
 * Data from a peer that the server is about to relay to the client in a Data indication.
 */
public class ReceiveInfo
{
    private STUNDataIndication _indication;
    private TURNAllocation _allocation;

    ReceiveInfo(STUNDataIndication indication, TURNAllocation allocation)
    {
        _indication = indication;
        _allocation = allocation;
    }

    public TransportAddress getClientAddress()
    {
        return _allocation.getClientAddress();
    }

    public TransportAddress getPeerAddress()
    {
        STUNXorPeerAddressAttribute value = _indication.getXorPeerAddress();
        // Builds a new TransportAddress from the XOR-PEER-ADDRESS attribute's IP and port on each
        // call.
        return new TransportAddress(value.getIPAddress(), value.getPort());
    }

    public byte[] getData()
    {
        return _indication.getData().getData();
    }
}
