/*
 * Parses and writes RTP packets. parseBytes fills the fields straight from the header. getBytes
 * writes version 2 with no padding, extension or contributing sources, followed by the payload.
 * getHeaderLength returns 12, the header size getBytes always writes.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * An RTP packet (RFC 3550 section 5.1). Contributing sources and a header extension are skipped
 * when parsing and padding is removed; the packet is written with the fixed 12-byte header.
 */
public class RTPPacket
{
    private boolean _marker;
    private byte _payloadType;
    // -1 until set: ICEMediaStream.sendRTP then numbers the packet itself.
    private int _sequenceNumber = -1;
    private long _timestamp;
    private long _synchronizationSource;
    private byte[] _payload;

    public RTPPacket(byte[] payload)
    {
        _payload = payload;
    }

    public static int getHeaderLength()
    {
        return 12;
    }

    /**
     * Null when the bytes are not RTP version 2, are shorter than their header, padding, CSRC list
     * or extension say, or look like RTCP: a second byte from 192 to 223 is an RTCP packet type
     * when both share a port (RFC 5761 section 4).
     */
    public static RTPPacket parseBytes(byte[] bytes)
    {
        // Second bytes from 192 to 223 are the marker bit with payload types 64 to 95. These share
        // values with RTCP packet types, so they are refused.
        if (bytes.length < 12 || (bytes[0] & 0xC0) != 0x80 || ((bytes[1] & 0xFF) >= 192 && (bytes[1] & 0xFF) <= 223))
        {
            return null;
        }
        // The low four bits count contributing sources of four bytes each: a first byte of 0x92
        // means two, giving a 20-byte header.
        int headerLength = 12 + 4 * (bytes[0] & 0x0F);
        if ((bytes[0] & 0x10) != 0)
        {
            if (bytes.length < headerLength + 4)
            {
                return null;
            }
            // The extension has a 4-byte header whose second half is its length in words. In that
            // example, a length of 1 at byte 22 gives 20 + 4 + 4 = 28.
            headerLength += 4 + 4 * BitAssistant.toIntegerFromShortNetwork(bytes, headerLength + 2);
        }
        // With the padding bit set, the last byte gives the padding count; a count larger than
        // what remains makes the length negative.
        int payloadLength = bytes.length - headerLength - (((bytes[0] & 0x20) != 0) ? (bytes[bytes.length - 1] & 0xFF) : 0);
        if (payloadLength < 0)
        {
            return null;
        }
        RTPPacket packet = new RTPPacket(BitAssistant.subArray(bytes, headerLength, payloadLength));
        packet._marker = (bytes[1] & 0x80) != 0;
        packet._payloadType = (byte)(bytes[1] & 0x7F);
        packet._sequenceNumber = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        packet._timestamp = BitAssistant.toLongFromIntegerNetwork(bytes, 4);
        packet._synchronizationSource = BitAssistant.toLongFromIntegerNetwork(bytes, 8);
        return packet;
    }

    public byte[] getBytes()
    {
        // Only the marker and the seven payload-type bits are written; the first byte is always
        // 0x80.
        ByteCollection bytes = new ByteCollection(new byte[] { (byte)0x80, (byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F)) });
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_sequenceNumber));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_timestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        bytes.addRange(_payload);
        return bytes.toArray();
    }

    public boolean getMarker()
    {
        return _marker;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public byte getPayloadType()
    {
        return _payloadType;
    }

    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public void setMarker(boolean value)
    {
        _marker = value;
    }

    public void setPayloadType(byte value)
    {
        _payloadType = value;
    }

    public void setSequenceNumber(int value)
    {
        _sequenceNumber = value;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    public void setTimestamp(long value)
    {
        _timestamp = value;
    }
}
