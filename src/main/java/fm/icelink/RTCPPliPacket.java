/*
 * Fixes format 1 and takes the media source SSRC; the packet sender SSRC is set separately.
 */
package fm.icelink;

/**
 * A picture loss indication (RFC 4585 section 6.3.1): no feedback control information.
 */
public class RTCPPliPacket extends RTCPFeedbackPacket
{
    public RTCPPliPacket(long mediaSourceSynchronizationSource)
    {
        super(1, mediaSourceSynchronizationSource);
    }
}
