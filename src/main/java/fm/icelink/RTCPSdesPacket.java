/*
 * Converts between an RTCP source description packet's payload and an array of chunks, held in one
 * field. deserialize takes the chunk count from the first byte and parses chunks back to back from
 * the payload. serialize writes the array length as the first byte and concatenates each chunk's
 * bytes as the payload.
 */
package fm.icelink;

public class RTCPSdesPacket extends RTCPPacket
{
    @Override
    protected void deserialize()
    {
        // The first byte gives how many chunks to read, but reading ends early at the first chunk
        // that fails to parse.
        int count = super.getFirstByte();
        byte[] payload = super.getPayload();
        // An empty payload leaves the current chunk array as it was.
        if (0 < fm.ArrayExtensions.getLength(payload))
        {
            java.util.ArrayList<RTCPSourceDescriptionChunk> sourceDescriptionChunks = new java.util.ArrayList<RTCPSourceDescriptionChunk>();
            int offset = 0;
            for (int i = 0; i < count; i++)
            {
                RTCPSourceDescriptionChunk chunk = RTCPSourceDescriptionChunk.parseBytes(fm.BitAssistant.subArray(payload, offset));
                // Parsing stops at a chunk without a terminating null item.
                if (chunk == null)
                {
                    break;
                }
                sourceDescriptionChunks.add(chunk);
                // Advances by the chunk's serialized length, padding included: a 4-byte SSRC plus
                // a 5-byte CNAME item (2+5) gives 11 bytes, padded to 12.
                offset += chunk.getBytes().length;
            }
            this.setSourceDescriptionChunks(sourceDescriptionChunks.toArray(new RTCPSourceDescriptionChunk[0]));
        }
    }

    private RTCPSourceDescriptionChunk[] _sourceDescriptionChunks;
    public RTCPSourceDescriptionChunk[] getSourceDescriptionChunks()
    {
        return _sourceDescriptionChunks;
    }

    @Override
    protected void serialize()
    {
        // With no chunks the first byte is left unchanged and the payload becomes empty.
        if (this.getSourceDescriptionChunks() != null)
        {
            super.setFirstByte((byte)fm.ArrayExtensions.getLength(this.getSourceDescriptionChunks()));
        }

        fm.ByteCollection payload = new fm.ByteCollection();
        if (this.getSourceDescriptionChunks() != null)
        {
            for (RTCPSourceDescriptionChunk sourceDescriptionChunk : this.getSourceDescriptionChunks())
            {
                payload.addRange(sourceDescriptionChunk.getBytes());
            }
        }
        super.setPayload(payload.toArray());
    }

    public void setSourceDescriptionChunks(RTCPSourceDescriptionChunk[] value)
    {
        _sourceDescriptionChunks = value;
    }
}
