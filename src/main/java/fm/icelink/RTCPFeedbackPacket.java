/*
 * Shared layout for transport and payload-specific feedback. Subclasses fix the format in their
 * constructor, and RTCPPacket.getPacketType picks the packet type from the class. This class reads
 * and writes the two SSRCs and the control information.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A feedback message (RFC 4585 section 6.1): the feedback format in the first byte, the SSRC of
 * the packet sender, the SSRC of the media source and the feedback control information, which is
 * kept as received.
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket
{
    private int _format;
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;
    /**
     * Starts empty, so a packet built locally serializes as just the two SSRCs, 8 bytes.
     */
    private byte[] _feedbackControlInformation = new byte[0];

    RTCPFeedbackPacket(int format, long mediaSourceSynchronizationSource)
    {
        _format = format;
        _mediaSourceSynchronizationSource = mediaSourceSynchronizationSource;
    }

    public void setPacketSenderSynchronizationSource(long value)
    {
        _packetSenderSynchronizationSource = value;
    }

    @Override
    protected void deserialize()
    {
        byte[] payload = getPayload();
        _packetSenderSynchronizationSource = BitAssistant.toLongFromIntegerNetwork(payload, 0);
        _mediaSourceSynchronizationSource = BitAssistant.toLongFromIntegerNetwork(payload, 4);
        // Everything after byte 8 is kept raw; a PLI carries none, so this is empty for it.
        _feedbackControlInformation = BitAssistant.subArray(payload, 8);
    }

    @Override
    protected void serialize()
    {
        // The format goes into the five-bit count field of the header.
        setFirstByte((byte)_format);
        ByteCollection bytes = new ByteCollection(BitAssistant.getIntegerBytesFromLongNetwork(_packetSenderSynchronizationSource));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_mediaSourceSynchronizationSource));
        bytes.addRange(_feedbackControlInformation);
        setPayload(bytes.toArray());
    }
}
