/*
 * Builds RTP test packets by hand. newFrame starts a frame and sets how many media packets it will
 * have, nextPacket writes each one, and the two RED builders wrap either a media packet or an FEC
 * payload in RED. All packets share one running sequence counter and the current frame's
 * timestamp, so newFrame must be called before a frame's packets. buildFecRedPacket slots FEC
 * packets into that same numbering.
 */
package fm.icelink.webrtc;

import fm.NetworkBuffer;

/**
 * Makes the RTP packets of test frames for the FEC tests: sequence numbers count up from 0, each
 * frame's timestamp is 3000 after the last, the last packet of a frame carries the marker bit.
 */
public class FrameGenerator
{
    private static final int mediaPayloadType = 120;
    private static final int redPayloadType = 97;
    private static final int fecPayloadType = 96;

    /**
     * Packets still to come in the current frame. nextPacket sets the marker while this is 1 and
     * then counts it down.
     */
    private int numPackets;
    private int sequenceNumber;
    private long timestamp;

    public void newFrame(int numPackets)
    {
        this.numPackets = numPackets;
        timestamp += 3000;
    }

    public int nextSeqNum()
    {
        // The int counter keeps growing, but the mask wraps the written value, so the packet after
        // 65535 gets 0.
        return sequenceNumber++ & 0xFFFF;
    }

    /**
     * The next packet of the frame, with payload byte i set to offset + i.
     */
    public FecRtpPacket nextPacket(int offset, int payloadLength)
    {
        FecRtpPacket packet = new FecRtpPacket();
        byte[] data = packet.getData();
        int headerLength = packet.getRtpHeaderLength();
        for (int i = 0; i < payloadLength; i++)
        {
            data[headerLength + i] = (byte)(offset + i);
        }
        packet.setLength(headerLength + payloadLength);
        data[0] = (byte)0x80;
        data[1] = (byte)(mediaPayloadType | (numPackets == 1 ? 0x80 : 0));
        NetworkBuffer.writeData16(nextSeqNum(), data, 2);
        NetworkBuffer.writeData32(timestamp, data, 4);
        numPackets--;
        return packet;
    }

    /**
     * The packet in RED: the RED payload type and a RED header with the packet's own.
     */
    public FecRtpPacket buildMediaRedPacket(FecRtpPacket packet)
    {
        FecRtpPacket red = new FecRtpPacket();
        int headerLength = packet.getRtpHeaderLength();
        System.arraycopy(packet.getData(), 0, red.getData(), 0, headerLength);
        setRedHeader(red, packet.getData()[1] & 0x7F);
        // The payload moves one byte along to make room for the RED block header; for example, a
        // 12-byte header with a 10-byte payload gives 22 bytes in and 23 out.
        System.arraycopy(packet.getData(), headerLength, red.getData(), headerLength + 1, packet.getLength() - headerLength);
        red.setLength(packet.getLength() + 1);
        return red;
    }

    /**
     * An FEC packet in RED, numbered as the frame's next packet, marker clear.
     */
    public FecRtpPacket buildFecRedPacket(FecRawPacket packet)
    {
        // Raised first so that nextPacket's decrement leaves the frame's count unchanged; the FEC
        // packet only takes a sequence number and the frame's timestamp.
        numPackets++;
        // The extra byte holds the RED block header; the filler bytes nextPacket writes are
        // overwritten by that header and the FEC data.
        FecRtpPacket red = nextPacket(0, packet.getLength() + 1);
        // nextPacket sets the marker when the count was 1, which is the case right after a frame's
        // last media packet, so the marker is cleared here.
        red.getData()[1] &= 0x7F;
        setRedHeader(red, fecPayloadType);
        System.arraycopy(packet.getData(), 0, red.getData(), red.getRtpHeaderLength() + 1, packet.getLength());
        return red;
    }

    private static void setRedHeader(FecRtpPacket packet, int payloadType)
    {
        byte[] data = packet.getData();
        data[1] = (byte)((data[1] & 0x80) | redPayloadType);
        data[packet.getRtpHeaderLength()] = (byte)payloadType;
    }

    public static int getRtpSequenceNumber(byte[] data)
    {
        return NetworkBuffer.readData16(data, 2);
    }

    public static long getRtpTimestamp(byte[] data)
    {
        return NetworkBuffer.readData32(data, 4);
    }

    public static int getRtpPayloadType(byte[] data)
    {
        return data[1] & 0x7F;
    }

    public static boolean getRtpMarkerBit(byte[] data)
    {
        return (data[1] & 0x80) != 0;
    }
}
