/*
 * Serializes the chunk header shared by control chunks and DATA chunks, and holds the bundling
 * flag that the ERROR and SACK constructors set.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A chunk that is not DATA; some control chunks may share a packet with DATA and SACK chunks.
 */
abstract class SCTPControlChunk extends SCTPChunk
{
    private boolean _canBundleWithDataAndSACKChunks;

    public void setCanBundleWithDataAndSACKChunks(boolean value)
    {
        _canBundleWithDataAndSACKChunks = value;
    }

    /**
     * Type, flags, the length of the header and value, the value and the padding to 4 bytes.
     */
    static byte[] getChunkBytes(int type, int flags, byte[] value)
    {
        ByteCollection bytes = new ByteCollection();
        bytes.add((byte)type);
        bytes.add((byte)flags);
        // The length counts the 4-byte header and the value but not the padding added next, so a
        // 5-byte value gives length 9.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + value.length));
        bytes.addRange(value);
        SCTPAuxilary.addPadding(bytes);
        return bytes.toArray();
    }
}
