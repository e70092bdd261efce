/*
 * Frames RTCP packets and parses compound ones. parseBytes walks the header of each packet and
 * picks a subclass through create. It then stores the five-bit field and the unpadded payload and
 * calls the subclass's deserialize. getBytes runs the subclass's serialize first and then frames
 * its first byte and payload. create and getPacketType must stay in step, so that a parsed packet
 * is written back with the type it came in.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * An RTCP packet (RFC 3550 section 6.4, RFC 4585 section 6.1): a 4-byte header (version 2,
 * padding bit, a 5-bit count or feedback format called the first byte here, the packet type and
 * the length in 32-bit words minus one) and a payload that subclasses read in deserialize and
 * write in serialize.
 */
public abstract class RTCPPacket
{
    private byte _firstByte;
    private byte[] _payload = new byte[0];

    protected int getFirstByte()
    {
        return _firstByte;
    }

    protected void setFirstByte(byte value)
    {
        _firstByte = value;
    }

    protected byte[] getPayload()
    {
        return _payload;
    }

    protected void setPayload(byte[] value)
    {
        _payload = value;
    }

    protected abstract void deserialize();

    protected abstract void serialize();

    /**
     * Parses a compound packet. Packets of unknown types are skipped and padding is removed.
     * Null when a header is not version 2, a length runs past the end, the bytes do not end on a
     * packet boundary or a packet's payload is shorter than its type needs.
     */
    public static RTCPPacket[] parseBytes(byte[] bytes)
    {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        int offset = 0;
        try
        {
            while (offset < bytes.length)
            {
                // The length field counts 32-bit words minus one: a value of 6 gives 4 * 7 = 28
                // bytes, header included.
                int length = 4 * (BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2) + 1);
                // The top two bits must be 10, which is version 2.
                if ((bytes[offset] & 0xC0) != 0x80 || offset + length > bytes.length)
                {
                    return null;
                }
                int format = bytes[offset] & 0x1F;
                RTCPPacket packet = create(bytes[offset + 1] & 0xFF, format);
                // Unknown types and feedback formats get null from create and are skipped, but
                // offset still moves past them.
                if (packet != null)
                {
                    // With the P bit set, the last byte of the packet gives the padding count,
                    // which is cut off the payload.
                    int padding = ((bytes[offset] & 0x20) != 0) ? (bytes[offset + length - 1] & 0xFF) : 0;
                    packet.setFirstByte((byte)format);
                    packet.setPayload(BitAssistant.subArray(bytes, offset + 4, length - 4 - padding));
                    packet.deserialize();
                    packets.add(packet);
                }
                offset += length;
            }
        }
        catch (RuntimeException ex)
        {
            return null;
        }
        return packets.toArray(new RTCPPacket[0]);
    }

    private static RTCPPacket create(int packetType, int format)
    {
        switch (packetType)
        {
            case 200: return new RTCPSrPacket();
            case 201: return new RTCPRrPacket();
            case 202: return new RTCPSdesPacket();
            case 203: return new RTCPByePacket();
            case 204: return new RTCPAppPacket();
            case 205: return (format == 1) ? new RTCPGenericNackPacket() : null;
            case 206:
                switch (format)
                {
                    // The PLI's media source SSRC starts at 0 and is filled in by deserialize.
                    case 1: return new RTCPPliPacket(0);
                    case 2: return new RTCPSliPacket();
                    case 3: return new RTCPRpsiPacket();
                    case 15: return new RTCPAfbPacket();
                    default: return null;
                }
            default: return null;
        }
    }

    /**
     * 200 SR, 201 RR, 202 SDES, 203 BYE, 204 APP, 205 transport feedback, 206 payload-specific
     * feedback.
     */
    private int getPacketType()
    {
        if (this instanceof RTCPSrPacket) return 200;
        if (this instanceof RTCPRrPacket) return 201;
        if (this instanceof RTCPSdesPacket) return 202;
        if (this instanceof RTCPByePacket) return 203;
        if (this instanceof RTCPAppPacket) return 204;
        // Any class not listed falls to 206, so RTCPGenericNackPacket is the only class written as
        // transport feedback.
        return (this instanceof RTCPGenericNackPacket) ? 205 : 206;
    }

    /**
     * Serializes the packet without padding; the payload is a whole number of 32-bit words.
     */
    public byte[] getBytes()
    {
        // serialize must run first: it sets the first byte and payload that the header below is
        // built from.
        serialize();
        ByteCollection bytes = new ByteCollection(new byte[] { (byte)(0x80 | (_firstByte & 0x1F)), (byte)getPacketType() });
        // The payload excludes the 4-byte header, so its word count equals the field value: a
        // 24-byte payload writes 6.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_payload.length / 4));
        bytes.addRange(_payload);
        return bytes.toArray();
    }

    public static byte[] getBytes(RTCPPacket[] packets)
    {
        ByteCollection bytes = new ByteCollection();
        for (RTCPPacket packet : packets)
        {
            bytes.addRange(packet.getBytes());
        }
        return bytes.toArray();
    }
}
