/*
 * Reads the virtual socket stored under a shared dynamic key on accept-complete args, for code
 * that must tell virtual sockets from real ones.
 */
package fm.icelink;

import fm.TcpAcceptCompleteArgs;

/**
 * Finds the virtual socket that raised a TCP callback; null for a real socket.
 */
class TcpOutputArgsExtensions
{
    public static VirtualTcpSocket getVirtualSocket(TcpAcceptCompleteArgs args)
    {
        return (VirtualTcpSocket)args.getDynamicValue(VirtualUdpSocket._socketKey);
    }
}
