/*
 * Encodes and decodes the Cookie Preservative parameter, an eight-byte block of type 9 and length
 * 8 followed by a 32-bit suggested cookie lifespan increment in network byte order.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.MathAssistant;

class SCTPCookiePreservativeChunkParameter extends SCTPTLVParameter
{
    @Override
    public byte[] getBytes()
    {
        return SCTPCookiePreservativeChunkParameter.getBytes(this);
    }

    public static byte[] getBytes(SCTPCookiePreservativeChunkParameter parameter)
    {
        ByteCollection returnVal = new ByteCollection();

        // Parameter Type
        returnVal.addRange(BitAssistant.getShortBytesFromIntegerNetwork(9));

        // Parameter Length
        returnVal.addRange(BitAssistant.getShortBytesFromIntegerNetwork(8));

        // Suggested Cookie Lifespan Increment
        returnVal.addRange(BitAssistant.getIntegerBytesFromLongNetwork(parameter.getSuggestedCookieLifeSpanIncrement()));

        return returnVal.toArray();
    }

    /**
     * Held as a long so that the full unsigned 32-bit range fits.
     */
    private long _suggestedCookieLifeSpanIncrement;
    public long getSuggestedCookieLifeSpanIncrement()
    {
        return _suggestedCookieLifeSpanIncrement;
    }

    public static SCTPCookiePreservativeChunkParameter parseBytes(byte[] bytes)
    {
        SCTPCookiePreservativeChunkParameter returnVal = null;

        // Only the four bytes at offset 4 are read, and the type and length fields are not
        // checked. An array shorter than 8 bytes yields null through the catch.
        try
        {
            // The Suggested Cookie Lifespan Increment follows the 4-byte parameter header
            returnVal = new SCTPCookiePreservativeChunkParameter(BitAssistant.toLongFromIntegerNetwork(bytes, 4));
        }
        catch (java.lang.Exception ignored)
        {
            // do nothing
        }

        return returnVal;
    }

    public SCTPCookiePreservativeChunkParameter(long suggestedCookieLifeSpanIncrement)
    {
        // Values above 4294967295 are cut down to that maximum so that the increment fits the
        // four-byte field. The setter below does not apply this limit.
        suggestedCookieLifeSpanIncrement = MathAssistant.min(SCTPConstants._maxSuggestedCookieLifespanIncrement,
                suggestedCookieLifeSpanIncrement);

        this._chunkParameterType = 9;
        this.setSuggestedCookieLifeSpanIncrement(suggestedCookieLifeSpanIncrement);
    }

    public void setSuggestedCookieLifeSpanIncrement(long value)
    {
        _suggestedCookieLifeSpanIncrement = value;
    }
}
