/*
 * Builds and reads SACK chunks. getBytes writes the cumulative TSN ack and the window, then the
 * block and duplicate counts taken from the array lengths, then the blocks and the duplicates.
 * parseBytes reads the counts at bytes 12 and 14 first, so it can size the arrays and check the
 * input length before reading them.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A SACK chunk (RFC 4960 section 3.3.4): cumulative TSN ack, advertised receiver window, gap ack
 * blocks as start and end offsets from the cumulative TSN, and duplicate TSNs.
 */
class SCTPSackChunk extends SCTPControlChunk
{
    private long _cumulativeTSNAck;
    private long _advertisedReceiverWindowCredit;
    /**
     * Each block is a two-element array holding start and end offsets, and both are written as
     * 16-bit fields.
     */
    private int[][] _gapAckBlocks;
    private long[] _duplicateTSNs;

    public SCTPSackChunk(long cumulativeTSNAck, long advertisedReceiverWindowCredit, int[][] gapAckBlocks, long[] duplicateTSNs)
    {
        _chunkType = SCTPChunkTypeConstants.getSack();
        setCanBundleWithDataAndSACKChunks(true);
        _cumulativeTSNAck = cumulativeTSNAck;
        _advertisedReceiverWindowCredit = advertisedReceiverWindowCredit;
        _gapAckBlocks = gapAckBlocks;
        _duplicateTSNs = duplicateTSNs;
    }

    public long getCumulativeTSNAck() { return _cumulativeTSNAck; }
    public long getAdvertisedReceiverWindowCredit() { return _advertisedReceiverWindowCredit; }
    public int[][] getGapAckBlocks() { return _gapAckBlocks; }

    @Override
    public byte[] getBytes()
    {
        ByteCollection value = new ByteCollection();
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_cumulativeTSNAck));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_advertisedReceiverWindowCredit));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_gapAckBlocks.length));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_duplicateTSNs.length));
        for (int[] block : _gapAckBlocks)
        {
            value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(block[0]));
            value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(block[1]));
        }
        for (long tsn : _duplicateTSNs)
        {
            value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(tsn));
        }
        return getChunkBytes(_chunkType, 0, value.toArray());
    }

    /**
     * Null when the chunk is shorter than its counts say.
     */
    public static SCTPSackChunk parseBytes(byte[] bytes)
    {
        // 16 bytes is the chunk header plus the 12 fixed value bytes, up to and including the
        // duplicate count.
        if (bytes.length < 16)
        {
            return null;
        }
        int[][] blocks = new int[BitAssistant.toIntegerFromShortNetwork(bytes, 12)][];
        long[] duplicates = new long[BitAssistant.toIntegerFromShortNetwork(bytes, 14)];
        // Each block and each duplicate TSN takes 4 bytes, so two blocks and one duplicate need 16
        // + 8 + 4 = 28 bytes.
        if (bytes.length < 16 + 4 * blocks.length + 4 * duplicates.length)
        {
            return null;
        }
        // The start of block i is at 16 + 4i and its end is two bytes later.
        for (int i = 0; i < blocks.length; i++)
        {
            blocks[i] = new int[] { BitAssistant.toIntegerFromShortNetwork(bytes, 16 + 4 * i), BitAssistant.toIntegerFromShortNetwork(bytes, 18 + 4 * i) };
        }
        for (int i = 0; i < duplicates.length; i++)
        {
            // Duplicate TSNs start right after the blocks, at 16 + 4 times the block count, so
            // with two blocks the first one is at offset 24.
            duplicates[i] = BitAssistant.toLongFromIntegerNetwork(bytes, 16 + 4 * blocks.length + 4 * i);
        }
        return new SCTPSackChunk(BitAssistant.toLongFromIntegerNetwork(bytes, 4), BitAssistant.toLongFromIntegerNetwork(bytes, 8), blocks, duplicates);
    }
}
