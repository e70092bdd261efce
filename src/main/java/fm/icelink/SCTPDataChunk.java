/*
 * Builds and reads DATA chunks that carry user data with its TSN, stream and payload protocol
 * identifier. getBytes puts the 12 fixed value bytes before the user data and leaves the header,
 * length and padding to SCTPControlChunk.getChunkBytes. parseBytes reverses this, reading the same
 * fields at fixed offsets from the start of the chunk.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A DATA chunk (RFC 4960 section 3.3.1): flags U (unordered), B (first fragment) and E (last
 * fragment), TSN, stream identifier, stream sequence number, payload protocol identifier and
 * user data.
 */
class SCTPDataChunk extends SCTPChunk
{
    private boolean _unordered;
    private boolean _beginning;
    private boolean _ending;
    private long _tsn;
    private int _streamId;
    private int _streamSequenceNumber;
    private long _payloadProtocolIdentifier;
    private byte[] _userData;

    public SCTPDataChunk(boolean unordered, boolean beginning, boolean ending, long tsn, int streamId, int streamSequenceNumber, long payloadProtocolIdentifier, byte[] userData)
    {
        _chunkType = SCTPChunkTypeConstants.getData();
        _unordered = unordered;
        _beginning = beginning;
        _ending = ending;
        _tsn = tsn;
        _streamId = streamId;
        _streamSequenceNumber = streamSequenceNumber;
        _payloadProtocolIdentifier = payloadProtocolIdentifier;
        _userData = userData;
    }

    public boolean getUnordered() { return _unordered; }
    public boolean getBeginning() { return _beginning; }
    public boolean getEnding() { return _ending; }
    public long getTSN() { return _tsn; }
    public int getStreamId() { return _streamId; }
    public int getStreamSequenceNumber() { return _streamSequenceNumber; }
    public long getPayloadProtocolIdentifier() { return _payloadProtocolIdentifier; }
    public byte[] getUserData() { return _userData; }

    @Override
    public byte[] getBytes()
    {
        ByteCollection value = new ByteCollection();
        // The TSN and the payload protocol identifier are 32-bit unsigned values held in longs;
        // the stream identifier and sequence number go out as 16-bit fields.
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_tsn));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_streamId));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_streamSequenceNumber));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_payloadProtocolIdentifier));
        value.addRange(_userData);
        // The flags pack U, B and E into bits 2, 1 and 0, so an unordered message in one fragment
        // (U, B and E all set) gives 4|2|1 = 7.
        return SCTPControlChunk.getChunkBytes(_chunkType, (_unordered ? 4 : 0) | (_beginning ? 2 : 0) | (_ending ? 1 : 0), value.toArray());
    }

    /**
     * Null when the chunk is shorter than its header or its length says.
     */
    public static SCTPDataChunk parseBytes(byte[] bytes)
    {
        // Below 16 bytes the header cannot be read, so length is forced to 0 and the check below
        // rejects the chunk without reading bytes 2 and 3.
        int length = bytes.length < 16 ? 0 : BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        if (length < 16 || length > bytes.length)
        {
            return null;
        }
        // User data runs from offset 16 to the length field, so trailing padding is dropped: a
        // length of 21 yields 5 bytes of user data.
        return new SCTPDataChunk((bytes[1] & 4) != 0, (bytes[1] & 2) != 0, (bytes[1] & 1) != 0,
            BitAssistant.toLongFromIntegerNetwork(bytes, 4), BitAssistant.toIntegerFromShortNetwork(bytes, 8),
            BitAssistant.toIntegerFromShortNetwork(bytes, 10), BitAssistant.toLongFromIntegerNetwork(bytes, 12),
            BitAssistant.subArray(bytes, 16, length - 16));
    }
}
