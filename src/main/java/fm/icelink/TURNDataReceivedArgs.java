/*
 * Holds the allocation, remote transport address and raw bytes of one received TURN data event.
 * The constructor is the only place the private setters are called, so the three values are fixed
 * once the object exists and none of them can be null.
 */
package fm.icelink;

class TURNDataReceivedArgs
{
    private TURNAllocation _allocation;
    public TURNAllocation getAllocation()
    {
        return _allocation;
    }

    private byte[] _data;
    public byte[] getData()
    {
        return _data;
    }

    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    private void setAllocation(TURNAllocation allocation)
    {
        _allocation = allocation;
    }

    private void setData(byte[] data)
    {
        _data = data;
    }

    private void setRemoteAddress(TransportAddress remoteAddress)
    {
        _remoteAddress = remoteAddress;
    }

    public TURNDataReceivedArgs(TURNAllocation allocation, TransportAddress remoteAddress, byte[] data)
    {
        super();
        // The checks run in order, so when several arguments are null the message names the first
        // of allocation, remoteAddress and data.
        if (allocation == null)
        {
            throw sneakyThrow(new Exception("allocation cannot be null."));
        }
        else if (remoteAddress == null)
        {
            throw sneakyThrow(new Exception("remoteAddress cannot be null."));
        }
        else if (data == null)
        {
            throw sneakyThrow(new Exception("data cannot be null."));
        }

        setAllocation(allocation);
        setRemoteAddress(remoteAddress);
        // The array is kept by reference, so changes the caller makes to it afterwards show
        // through getData.
        setData(data);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
