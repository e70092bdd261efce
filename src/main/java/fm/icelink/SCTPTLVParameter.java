/*
 * Reads and writes the type-length-value parameters inside chunk values. parseBytes reads one
 * parameter, handing cookie preservatives to their own class and keeping every other type as a
 * Value. parseParameters repeats this, moving on by the re-serialized size of each parameter.
 * Value.getBytes writes a parameter back with its header and padding.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A type-length-value parameter of a chunk (RFC 4960 section 3.2.1). getBytes includes the
 * padding to 4 bytes, which the length does not count.
 */
abstract class SCTPTLVParameter
{
    protected int _chunkParameterType;

    public int getType()
    {
        return _chunkParameterType;
    }

    public abstract byte[] getBytes();

    /**
     * The parameter that starts at offset: a cookie preservative as its class, any other kind
     * with its value as it came. Null when the bytes are too short.
     */
    public static SCTPTLVParameter parseBytes(byte[] bytes, int offset)
    {
        if (offset + 4 > bytes.length)
        {
            return null;
        }
        int type = BitAssistant.toIntegerFromShortNetwork(bytes, offset);
        int length = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
        // Both checks keep the reads inside the array: a length under the 4-byte header, or one
        // past the end, makes the result null.
        if (length < 4 || offset + length > bytes.length)
        {
            return null;
        }
        if (type == SCTPParameterTypeConstants._cookiePreservative)
        {
            return SCTPCookiePreservativeChunkParameter.parseBytes(BitAssistant.subArray(bytes, offset, length));
        }
        // The value leaves out the header and the padding, so a parameter of length 9 keeps 5
        // value bytes.
        return new Value(type, BitAssistant.subArray(bytes, offset + 4, length - 4));
    }

    /**
     * Reads the parameters from offset to the end.
     */
    static SCTPTLVParameter[] parseParameters(byte[] bytes, int offset, int end)
    {
        java.util.ArrayList<SCTPTLVParameter> parameters = new java.util.ArrayList<SCTPTLVParameter>();
        // Cutting the array at end makes the bounds check in parseBytes stop at the end of the
        // chunk rather than the end of the array.
        byte[] range = BitAssistant.subArray(bytes, 0, end);
        SCTPTLVParameter parameter;
        while ((parameter = parseBytes(range, offset)) != null)
        {
            parameters.add(parameter);
            // The step uses the re-serialized size with padding included, so a parameter of length
            // 9 moves the offset by 12.
            offset += parameter.getBytes().length;
        }
        return parameters.toArray(new SCTPTLVParameter[0]);
    }

    /**
     * A parameter kept as its type and value, such as the state cookie of an INIT ACK.
     */
    static class Value extends SCTPTLVParameter
    {
        private byte[] _value;

        public Value(int type, byte[] value)
        {
            _chunkParameterType = type;
            _value = value;
        }

        public byte[] getValue()
        {
            return _value;
        }

        @Override
        public byte[] getBytes()
        {
            ByteCollection bytes = new ByteCollection();
            bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_chunkParameterType));
            // The length field counts the header and the value but not the padding that follows.
            bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + _value.length));
            bytes.addRange(_value);
            SCTPAuxilary.addPadding(bytes);
            return bytes.toArray();
        }
    }
}
