/*
 * Reads the virtual TCP socket stored under a shared dynamic key on accept-success args; an accept
 * on a real socket leaves it unset and gives null.
 */
package fm.icelink;

import fm.TcpAcceptSuccessArgs;

/**
 * Finds the connection a virtual listener accepted; null for a real socket.
 */
class TcpAcceptSuccessArgsExtensions
{
    public static VirtualTcpSocket getVirtualAcceptSocket(TcpAcceptSuccessArgs args)
    {
        return (VirtualTcpSocket)args.getDynamicValue(VirtualTcpSocket._acceptSocketKey);
    }
}
