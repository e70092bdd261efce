/*
 * Receiving side of FecProducer. addReceivedRedPacket splits each RED packet into media or FEC
 * records queued in receivedPackets. processReceivedFec hands the queued media to the callback,
 * runs FecContext.decode (which empties the queue), and then hands over any packets it rebuilt.
 * recoveredPackets persists across calls, and its returned flags keep a packet from being
 * delivered twice.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

import java.util.ArrayList;

/**
 * Takes incoming RED packets apart into media and ULPFEC packets, passes the media packets on at
 * once and the packets FEC rebuilds as they are recovered.
 */
public class FecReceiver
{
    private FecContext fec = new FecContext();
    private SingleAction<FecRawPacket> callback;
    private ArrayList<FecReceivedPacket> receivedPackets = new ArrayList<FecReceivedPacket>();
    private ArrayList<FecRecoveredPacket> recoveredPackets = new ArrayList<FecRecoveredPacket>();
    private int numPackets;
    private int numFecPackets;
    private int numRecoveredPackets;

    public FecReceiver(SingleAction<FecRawPacket> recoveredPacketCallback)
    {
        callback = recoveredPacketCallback;
    }

    public int getNumPackets()
    {
        return numPackets;
    }

    public int getNumFecPackets()
    {
        return numFecPackets;
    }

    public int getNumRecoveredPackets()
    {
        return numRecoveredPackets;
    }

    /**
     * Adds a RED packet (length counts its RTP header); a block with the ULPFEC payload type is FEC,
     * any other is unwrapped into the media packet it carries. A RED header with a second block
     * (primary media plus redundant FEC) is split into both. False for a malformed packet or one
     * longer than FEC handles.
     */
    public boolean addReceivedRedPacket(int rtpHeaderLength, int sequenceNumber, byte[] data, int length, int ulpfecPayloadType)
    {
        int payloadLength = length - rtpHeaderLength;
        if (payloadLength < 1 || length > FecRawPacket.maxLength)
        {
            return false;
        }
        numPackets++;
        // The first RED header byte: the F bit (0x80) says another header follows, and the low 7
        // bits give the block's payload type.
        int header = data[rtpHeaderLength] & 0xFF;
        int payloadType = header & 0x7F;
        int redHeaderLength = 1;
        int blockLength = 0;
        if ((header & 0x80) != 0)
        {
            // a 4-byte header (timestamp offset, block length), then the last block's 1-byte header
            redHeaderLength = 5;
            // Rejects a second header with F set, because only two blocks are handled.
            if (payloadLength < redHeaderLength || (data[rtpHeaderLength + 4] & 0x80) != 0)
            {
                return false;
            }
            // The block length is 10 bits spread over bytes 2 and 3. Example: 0x01 and 0x2C give
            // 256+44 = 300.
            blockLength = ((data[rtpHeaderLength + 2] & 0x03) << 8) | (data[rtpHeaderLength + 3] & 0xFF);
            if (blockLength > payloadLength - redHeaderLength)
            {
                return false;
            }
        }
        int blockIndex = rtpHeaderLength + redHeaderLength;
        if (blockLength > 0)
        {
            // With two blocks, the first is taken as media with the first header's type and the
            // rest as FEC, whatever ulpfecPayloadType is.
            addMedia(data, rtpHeaderLength, payloadType, sequenceNumber, blockIndex, blockLength);
            addFec(data, sequenceNumber, blockIndex + blockLength, payloadLength - redHeaderLength - blockLength);
        }
        else if (payloadType == ulpfecPayloadType)
        {
            addFec(data, sequenceNumber, blockIndex, payloadLength - redHeaderLength);
        }
        else
        {
            addMedia(data, rtpHeaderLength, payloadType, sequenceNumber, blockIndex, payloadLength - redHeaderLength);
        }
        return true;
    }

    private void addMedia(byte[] data, int rtpHeaderLength, int payloadType, int sequenceNumber, int index, int length)
    {
        FecReceivedPacket packet = newPacket(sequenceNumber, false);
        byte[] raw = packet.getRaw().getData();
        System.arraycopy(data, 0, raw, 0, rtpHeaderLength);
        // Restores the block's payload type and keeps the RED packet's marker bit.
        raw[1] = (byte)((raw[1] & 0x80) | payloadType);
        System.arraycopy(data, index, raw, rtpHeaderLength, length);
        packet.getRaw().setLength(rtpHeaderLength + length);
    }

    private void addFec(byte[] data, int sequenceNumber, int index, int length)
    {
        // An empty FEC block is skipped and not counted.
        if (length > 0)
        {
            numFecPackets++;
            FecReceivedPacket packet = newPacket(sequenceNumber, true);
            System.arraycopy(data, index, packet.getRaw().getData(), 0, length);
            packet.getRaw().setLength(length);
            // SSRC from bytes 8-11 of the RED packet's RTP header, reused when a packet is
            // rebuilt.
            packet.setSynchronizationSource(fm.NetworkBuffer.readData32(data, 8));
        }
    }

    private FecReceivedPacket newPacket(int sequenceNumber, boolean isFec)
    {
        FecReceivedPacket packet = new FecReceivedPacket();
        packet.setRaw(new FecRawPacket());
        packet.setIsFec(isFec);
        packet.setSequenceNumber(sequenceNumber);
        // Queued for decode before its bytes are copied in; the caller fills the buffer
        // afterwards.
        receivedPackets.add(packet);
        return packet;
    }

    /**
     * Passes the media packets added since the last call to the callback, decodes, then passes
     * each newly recovered packet.
     */
    public boolean processReceivedFec()
    {
        // Received media goes out at once, before decode drains the list.
        for (FecReceivedPacket packet : receivedPackets)
        {
            if (!packet.getIsFec())
            {
                callback.invoke(packet.getRaw());
            }
        }
        if (!fec.decode(receivedPackets, recoveredPackets))
        {
            return false;
        }
        // Scans the whole persistent list; only entries not yet returned, which are the rebuilt
        // ones, are delivered and counted.
        for (FecRecoveredPacket packet : recoveredPackets)
        {
            if (!packet.returned)
            {
                packet.returned = true;
                numRecoveredPackets++;
                callback.invoke(packet.getRaw());
            }
        }
        return true;
    }
}
