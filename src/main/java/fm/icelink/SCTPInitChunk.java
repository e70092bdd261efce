/*
 * Builds and reads INIT chunks, whose layout INIT ACK reuses. getBytes writes 16 fixed value
 * bytes, appends the padded bytes of each parameter and lets getChunkBytes add the header.
 * parseBytes reads the fixed fields at offsets 4 to 19 and hands the rest to
 * SCTPTLVParameter.parseParameters.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * An INIT chunk (RFC 4960 section 3.3.2): initiate tag, advertised receiver window, numbers of
 * outbound and inbound streams, initial TSN and optional parameters.
 */
class SCTPInitChunk extends SCTPControlChunk
{
    /**
     * The tags, the window credit and the TSN are 32-bit unsigned values held in longs so that
     * they never appear negative.
     */
    private long _initiateTag;
    private long _advertisedReceiverWindowCredit;
    private int _numberOfOutboundStreams;
    private int _numberOfInboundStreams;
    private long _initialTSN;
    private SCTPTLVParameter[] _parameters;

    public SCTPInitChunk(long initiateTag, long advertisedReceiverWindowCredit, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPTLVParameter[] parameters)
    {
        _chunkType = SCTPChunkTypeConstants.getInit();
        _initiateTag = initiateTag;
        _advertisedReceiverWindowCredit = advertisedReceiverWindowCredit;
        _numberOfOutboundStreams = numberOfOutboundStreams;
        _numberOfInboundStreams = numberOfInboundStreams;
        _initialTSN = initialTSN;
        _parameters = parameters;
    }

    public long getInitiateTag() { return _initiateTag; }
    public long getAdvertisedReceiverWindowCredit() { return _advertisedReceiverWindowCredit; }
    public int getNumberOfOutboundStreams() { return _numberOfOutboundStreams; }
    public int getNumberOfInboundStreams() { return _numberOfInboundStreams; }
    public long getInitialTSN() { return _initialTSN; }
    public SCTPTLVParameter[] getParameters() { return _parameters; }

    @Override
    public byte[] getBytes()
    {
        ByteCollection value = new ByteCollection();
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_initiateTag));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_advertisedReceiverWindowCredit));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_numberOfOutboundStreams));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_numberOfInboundStreams));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_initialTSN));
        // Parameters follow in array order, and each one's bytes already include its padding, so
        // the next one starts on a 4-byte boundary.
        for (SCTPTLVParameter parameter : _parameters)
        {
            value.addRange(parameter.getBytes());
        }
        return getChunkBytes(_chunkType, 0, value.toArray());
    }

    /**
     * Null when the chunk is shorter than its fixed part or its length says.
     */
    public static SCTPInitChunk parseBytes(byte[] bytes)
    {
        // 20 is the 4-byte chunk header plus 16 fixed bytes: tag 4, window 4, two stream counts of
        // 2 each, and TSN 4. Shorter input skips reading the length and fails the check.
        int length = bytes.length < 20 ? 0 : BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        if (length < 20 || length > bytes.length)
        {
            return null;
        }
        // Parameters are read from offset 20 up to the length field, so any bytes after the chunk
        // are ignored; a parameter that cannot be read ends the list.
        return new SCTPInitChunk(BitAssistant.toLongFromIntegerNetwork(bytes, 4), BitAssistant.toLongFromIntegerNetwork(bytes, 8),
            BitAssistant.toIntegerFromShortNetwork(bytes, 12), BitAssistant.toIntegerFromShortNetwork(bytes, 14),
            BitAssistant.toLongFromIntegerNetwork(bytes, 16), SCTPTLVParameter.parseParameters(bytes, 20, length));
    }
}
