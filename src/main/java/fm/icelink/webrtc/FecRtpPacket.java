/*
 * Raw packet buffer that reports its header length from fm.icelink.RTPPacket.
 */
package fm.icelink.webrtc;

/**
 * An RTP packet with the fixed 12-byte header, as FEC protects and recovers it.
 */
public class FecRtpPacket extends FecRawPacket
{
    public int getRtpHeaderLength()
    {
        return fm.icelink.RTPPacket.getHeaderLength();
    }
}
