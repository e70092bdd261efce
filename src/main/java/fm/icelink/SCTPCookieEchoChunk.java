/*
 * Wraps an opaque state cookie in a COOKIE ECHO chunk and recovers it from received bytes.
 * Encoding writes the type and zero flags, appends the cookie, inserts the length at offset 2 and
 * pads to a four-byte boundary. Parsing reads that length back and copies the bytes after the
 * four-byte header.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPCookieEchoChunk extends SCTPControlChunk
{
    @Override
    public byte[] getBytes()
    {
        return SCTPCookieEchoChunk.getBytes(this);
    }

    public static byte[] getBytes(SCTPCookieEchoChunk chunk)
    {
        ByteCollection returnVal = new ByteCollection();

        // Chunk Type
        returnVal.add((byte)chunk.getType());

        // Chunk Flags
        returnVal.add((byte)0x0); // currently unassigned, set to 0

        // Chunk Length
        int sizeOfOtherItemsInChunk = 2; // Length of the Chunk Length field itself
        byte[] cookieBytes = chunk.getCookieBytes();
        returnVal.addRange(cookieBytes);

        // At this point the count is 2 plus the cookie size, so the length is 4 plus the cookie
        // size. For a 10-byte cookie it is 14, and padding then brings the output to 16 bytes; the
        // length does not include the padding.
        returnVal.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(returnVal.getCount() + sizeOfOtherItemsInChunk));

        SCTPAuxilary.addPadding(returnVal);

        return returnVal.toArray();
    }

    private byte[] _cookieBytes;
    public byte[] getCookieBytes()
    {
        return _cookieBytes;
    }

    public static SCTPCookieEchoChunk parseBytes(byte[] bytes)
    {
        SCTPCookieEchoChunk returnVal = null;

        try
        {
            // read in length

            int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);

            // A length below 4, or one beyond the end of the array, throws, and the catch turns
            // that into a null result.
            byte[] cookieBytes = new byte[length - 4];
            for (int i = 4; i < length; i++)
            {
                cookieBytes[i - 4] = bytes[i];
            }

            returnVal = new SCTPCookieEchoChunk(cookieBytes);
        }
        catch (java.lang.Exception ignored)
        {
            // do nothing
        }

        return returnVal;
    }

    public SCTPCookieEchoChunk(SCTPStateCookie associationCookie)
    {
        super.setCanBundleWithDataAndSACKChunks(true);

        this._chunkType = SCTPChunkTypeConstants.getCookieEcho();
        this.setCookieBytes(associationCookie.getBytes());
    }

    public SCTPCookieEchoChunk(byte[] cookieBytes)
    {
        super.setCanBundleWithDataAndSACKChunks(true);

        this._chunkType = SCTPChunkTypeConstants.getCookieEcho();
        this.setCookieBytes(cookieBytes);
    }

    public void setCookieBytes(byte[] value)
    {
        // The array is kept by reference, not copied.
        _cookieBytes = value;
    }
}
