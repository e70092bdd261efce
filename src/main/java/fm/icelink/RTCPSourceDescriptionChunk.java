package fm.icelink;

public class RTCPSourceDescriptionChunk
{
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
            return bytes.toArray();
        }
    }

    public byte[] getBytes()
    {
        return getBytes(this);
    }

    public static RTCPSourceDescriptionChunk parseBytes(byte[] buffer)
    {
        return null;
    }
}
