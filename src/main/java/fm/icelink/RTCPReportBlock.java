/*
 * Reads and writes one reception report block. RTCPSrPacket cuts 24-byte slices of its payload and
 * passes them to parseBytes, and getBytes writes the fields back in the same order.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A 24-byte reception report block of a sender or receiver report (RFC 3550 section 6.4.1).
 */
public class RTCPReportBlock
{
    private long _synchronizationSource;
    /**
     * Stored as a short so that the unsigned byte value 0 to 255 fits.
     */
    private short _fractionLost;
    private int _cumulativeNumberOfPacketsLost;
    private long _extendedHighestSequenceNumberReceived;
    private long _interarrivalJitter;
    private long _lastSenderReportTimestamp;
    private long _delaySinceLastSenderReport;

    /**
     * The fraction lost is in 1/256 units; the cumulative loss is a signed 24-bit value.
     */
    public RTCPReportBlock(long synchronizationSource, short fractionLost, int cumulativeNumberOfPacketsLost, long extendedHighestSequenceNumberReceived, long interarrivalJitter, long lastSenderReportTimestamp, long delaySinceLastSenderReport)
    {
        _synchronizationSource = synchronizationSource;
        _fractionLost = fractionLost;
        _cumulativeNumberOfPacketsLost = cumulativeNumberOfPacketsLost;
        _extendedHighestSequenceNumberReceived = extendedHighestSequenceNumberReceived;
        _interarrivalJitter = interarrivalJitter;
        _lastSenderReportTimestamp = lastSenderReportTimestamp;
        _delaySinceLastSenderReport = delaySinceLastSenderReport;
    }

    /**
     * Null when fewer than 24 bytes are given.
     */
    public static RTCPReportBlock parseBytes(byte[] bytes)
    {
        if (bytes.length < 24)
        {
            return null;
        }
        // The word at byte 4 is shifted left by 8 and then arithmetically right by 8. This drops
        // the fraction byte and sign-extends the 24-bit loss: 0x12FFFFFF becomes -1 and 0x12000005
        // becomes 5.
        return new RTCPReportBlock(BitAssistant.toLongFromIntegerNetwork(bytes, 0), (short)(bytes[4] & 0xFF), (BitAssistant.toIntegerNetwork(bytes, 4) << 8) >> 8, BitAssistant.toLongFromIntegerNetwork(bytes, 8), BitAssistant.toLongFromIntegerNetwork(bytes, 12), BitAssistant.toLongFromIntegerNetwork(bytes, 16), BitAssistant.toLongFromIntegerNetwork(bytes, 20));
    }

    public byte[] getBytes()
    {
        // The long fields hold unsigned 32-bit values, and each is written as four bytes.
        ByteCollection bytes = new ByteCollection(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        // The loss keeps only its low 24 bits, so -1 is written as 0xFFFFFF and reads back as -1;
        // the fraction fills the top byte.
        bytes.addRange(BitAssistant.getIntegerBytesNetwork((_fractionLost << 24) | (_cumulativeNumberOfPacketsLost & 0xFFFFFF)));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_extendedHighestSequenceNumberReceived));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_interarrivalJitter));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_lastSenderReportTimestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_delaySinceLastSenderReport));
        return bytes.toArray();
    }
}
