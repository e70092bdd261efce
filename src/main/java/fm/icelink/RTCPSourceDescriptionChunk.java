package fm.icelink;

/**
 * One SSRC's source description (RFC 3550 section 6.5): the SSRC, items of type, length and
 * UTF-8 text, and one to four null octets that end the list on a 32-bit boundary.
 */
public class RTCPSourceDescriptionChunk
{
    private long _synchronizationSource;
    // The items as received or built, without the terminating null octets.
    private byte[] _items;

    private RTCPSourceDescriptionChunk(long synchronizationSource, byte[] items)
    {
        _synchronizationSource = synchronizationSource;
        _items = items;
    }

    /**
     * A chunk with one CNAME item (type 1) of up to 255 bytes.
     */
    public RTCPSourceDescriptionChunk(long synchronizationSource, String canonicalName)
    {
        byte[] text = fm.Encoding.getUTF8().getBytes(canonicalName);
        int length = Math.min(text.length, 255);
        fm.ByteCollection items = new fm.ByteCollection(new byte[] { 1, (byte)length });
        items.addRange(fm.BitAssistant.subArray(text, 0, length));
        _synchronizationSource = synchronizationSource;
        _items = items.toArray();
    }

    public static byte[] getBytes(RTCPSourceDescriptionChunk value)
    {
        // A null chunk serializes to zero bytes rather than failing.
        if (value == null)
        {
            return new byte[0];
        }
        else
        {
            fm.ByteCollection bytes = new fm.ByteCollection();
            bytes.addRange(fm.BitAssistant.getIntegerBytesFromLongNetwork(value._synchronizationSource));
            bytes.addRange(value._items);
            do
            {
                bytes.add((byte)0);
            }
            while (bytes.getCount() % 4 != 0);
            return bytes.toArray();
        }
    }

    public byte[] getBytes()
    {
        return getBytes(this);
    }

    /**
     * Reads one chunk from the start of the buffer. Null when the buffer ends before the null
     * octet that ends the items.
     */
    public static RTCPSourceDescriptionChunk parseBytes(byte[] buffer)
    {
        int offset = 4;
        while (offset + 1 < buffer.length && buffer[offset] != 0)
        {
            offset += 2 + (buffer[offset + 1] & 0xFF);
        }
        if (offset >= buffer.length || buffer[offset] != 0)
        {
            return null;
        }
        return new RTCPSourceDescriptionChunk(fm.BitAssistant.toLongFromIntegerNetwork(buffer, 0), fm.BitAssistant.subArray(buffer, 4, offset - 4));
    }
}
