/*
 * Holds the result of an accept on a TURN allocation: the allocation plus the accepted connection,
 * as a TcpSocket, a VirtualTcpSocket or both. Either socket getter may return null, so readers
 * must check both.
 */
package fm.icelink;

import fm.TcpSocket;

class TURNSocketAcceptedArgs
{
    private TURNAllocation _allocation;
    public TURNAllocation getAllocation()
    {
        return _allocation;
    }
    
    private TcpSocket _socket;
    public TcpSocket getSocket()
    {
        return _socket;
    }
    
    private VirtualTcpSocket _virtualSocket;
    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    
    private void setAllocation(TURNAllocation allocation)
    {
        _allocation = allocation;
    }
    private void setSocket(TcpSocket socket)
    {
        _socket = socket;
    }
    private void setVirtualSocket(VirtualTcpSocket socket)
    {
        _virtualSocket = socket;
    }
    
    public TURNSocketAcceptedArgs(TURNAllocation allocation, TcpSocket socket, VirtualTcpSocket virtualSocket)
    {
        super();
        if (allocation == null)
            throw sneakyThrow(new Exception("allocation cannot be null."));
        else if (socket == null && virtualSocket == null)
            throw sneakyThrow(new Exception("socket cannot be null."));
        
        setAllocation(allocation);
        setSocket(socket);
        setVirtualSocket(virtualSocket);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
