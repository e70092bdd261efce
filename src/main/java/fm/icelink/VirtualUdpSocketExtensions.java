/*
 * Recovers the raising virtual socket from UDP receive callback args by reading the dynamic value
 * that VirtualUdpSocket.raise stores.
 */
package fm.icelink;

import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;

/**
 * Finds the virtual socket that raised a UDP receive callback; null for a real socket.
 */
class VirtualUdpSocketExtensions
{
    public static VirtualUdpSocket getVirtualSocket(UdpReceiveSuccessArgs args)
    {
        return (VirtualUdpSocket)args.getDynamicValue(VirtualUdpSocket._socketKey);
    }

    public static VirtualUdpSocket getVirtualSocket(UdpReceiveCompleteArgs args)
    {
        return (VirtualUdpSocket)args.getDynamicValue(VirtualUdpSocket._socketKey);
    }
}
