/*
 * Describes a Send indication to server event handlers. The peer address comes from the
 * indication, and the relay status from whether an allocation is attached.
 */
package fm.icelink;

/**
 * A client's Send indication and, once processed, the allocation it was relayed through (null
 * when none was found).
 */
public class SendInfo
{
    private STUNMessage _indication;
    private TURNAllocation _allocation;

    SendInfo(STUNMessage indication, TURNAllocation allocation)
    {
        _indication = indication;
        _allocation = allocation;
    }

    SendInfo(STUNMessage indication)
    {
        // Leaves the allocation null, so getRelayed reports false.
        this(indication, null);
    }

    public TransportAddress getPeerAddress()
    {
        STUNXorPeerAddressAttribute value = _indication.getXorPeerAddress();
        // Null when the indication yields no XOR-PEER-ADDRESS; otherwise a new TransportAddress is
        // built on every call.
        return (value == null) ? null : new TransportAddress(value.getIPAddress(), value.getPort());
    }

    public boolean getRelayed()
    {
        return _allocation != null;
    }
}
