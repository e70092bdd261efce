/*
 * Reads and writes BYE payloads. deserialize rebuilds the SSRC list and reason from the payload
 * and count that RTCPPacket.parseBytes set. serialize sets the count and payload that
 * RTCPPacket.getBytes then frames.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Encoding;

/**
 * A goodbye (RFC 3550 section 6.6): the leaving SSRCs and an optional UTF-8 reason of up to 255
 * bytes, padded with zeros to a 32-bit boundary.
 */
public class RTCPByePacket extends RTCPPacket
{
    private long[] _synchronizationSources;
    private String _reasonForLeaving;

    public RTCPByePacket(long[] synchronizationSources)
    {
        _synchronizationSources = synchronizationSources;
    }

    RTCPByePacket() { }

    public String getReasonForLeaving()
    {
        return _reasonForLeaving;
    }

    public void setReasonForLeaving(String value)
    {
        _reasonForLeaving = value;
    }

    @Override
    protected void deserialize()
    {
        byte[] payload = getPayload();
        // The count comes from the header's five-bit field, so one packet lists at most 31
        // sources.
        _synchronizationSources = new long[getFirstByte()];
        for (int i = 0; i < _synchronizationSources.length; i++)
        {
            _synchronizationSources[i] = BitAssistant.toLongFromIntegerNetwork(payload, 4 * i);
        }
        int offset = 4 * _synchronizationSources.length;
        // A reason is present only when bytes remain after the SSRC list; its first byte gives the
        // length of the UTF-8 text that follows it.
        _reasonForLeaving = (offset < payload.length) ? Encoding.getUTF8().getString(payload, offset + 1, payload[offset] & 0xFF) : null;
    }

    @Override
    protected void serialize()
    {
        setFirstByte((byte)_synchronizationSources.length);
        ByteCollection bytes = new ByteCollection();
        for (long synchronizationSource : _synchronizationSources)
        {
            bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(synchronizationSource));
        }
        if (_reasonForLeaving != null)
        {
            byte[] reason = Encoding.getUTF8().getBytes(_reasonForLeaving);
            int length = Math.min(reason.length, 255);
            bytes.add((byte)length);
            bytes.addRange(BitAssistant.subArray(reason, 0, length));
            // Pads to a whole word. Two SSRCs (8 bytes) plus a 2-byte reason with its length byte
            // make 11 bytes, so one zero is added. Without a reason no padding is needed, since
            // each SSRC is 4 bytes.
            while (bytes.getCount() % 4 != 0)
            {
                bytes.add((byte)0);
            }
        }
        setPayload(bytes.toArray());
    }
}
