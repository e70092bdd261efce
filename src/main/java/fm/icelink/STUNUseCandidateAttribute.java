/*
 * Signals USE-CANDIDATE by its presence alone: it encodes an empty value and ignores any received
 * bytes.
 */
package fm.icelink;

/**
 * USE-CANDIDATE (0x0025, RFC 5245 19.1): no value.
 */
class STUNUseCandidateAttribute extends STUNAttribute
{
    byte[] getValueBytes()
    {
        return new byte[0];
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return new STUNUseCandidateAttribute();
    }
}
