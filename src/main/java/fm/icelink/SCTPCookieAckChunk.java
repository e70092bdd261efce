/*
 * Builds and parses the fixed four-byte COOKIE ACK chunk, which has no body.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPCookieAckChunk extends SCTPControlChunk
{
    public static byte[] getBytes(SCTPCookieAckChunk chunk)
    {
        // The encoding is always the type, zero flags, then a length of 4; with two bytes already
        // present, inserting at index 2 just appends.
        ByteCollection returnVal = new ByteCollection();

        // Chunk Type
        returnVal.add((byte)chunk.getType());

        // Chunk Flags
        returnVal.add((byte)0x0); // currently unassigned, set to 0

        // Chunk Length
        returnVal.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(4));

        return returnVal.toArray();
    }

    @Override
    public byte[] getBytes()
    {
        return SCTPCookieAckChunk.getBytes(this);
    }

    public static SCTPCookieAckChunk parseBytes(byte[] bytes)
    {
        // The input is not read, since this chunk has no fields to recover.
        return new SCTPCookieAckChunk();
    }

    public SCTPCookieAckChunk()
    {
        super.setCanBundleWithDataAndSACKChunks(true);
        this._chunkType = SCTPChunkTypeConstants.getCookieAck();
    }
}
