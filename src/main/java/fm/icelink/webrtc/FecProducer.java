/*
 * Keeps copies of outgoing RTP packets until a frame's marker bit. It then decides whether the
 * group is ready to protect and runs FecContext.generate into its FEC queue. The caller drains the
 * queue with getFecPacket, which wraps each packet in RED; taking the last one clears the group so
 * the next frame starts a new one. Parameters from setFecParameters take effect only when the
 * media buffer is empty, so a whole group is generated under one rate.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * Collects outgoing media packets frame by frame and, at a frame's end, protects them with FEC
 * packets once enough frames are collected or the overhead has come down close to the wanted
 * rate. The FEC packets go out wrapped in RED.
 */
public class FecProducer
{
    // rates above this (of 255) wait for at least 4 media packets
    private static final int highProtectionThreshold = 80;
    private static final int minimumMediaPackets = 4;
    // how far the actual overhead may exceed the wanted rate, in 256ths
    private static final int maxExcessOverhead = 50;

    private FecContext fec;
    private ArrayList<FecRawPacket> mediaPackets = new ArrayList<FecRawPacket>();
    private ArrayList<FecRawPacket> fecPackets = new ArrayList<FecRawPacket>();
    private int numFrames;
    private int numFirstPartition;
    private int minimumMediaPacketsFec = 1;
    private FecProtectionParameters parameters = new FecProtectionParameters();
    private FecProtectionParameters newParameters = new FecProtectionParameters();

    public FecProducer(FecContext fec)
    {
        this.fec = fec;
    }

    /**
     * The parameters apply from the next FEC group on; numFirstPartition media packets of a group
     * get unequal protection when the parameters ask for it.
     */
    public void setFecParameters(FecProtectionParameters parameters, int numFirstPartition)
    {
        newParameters = parameters;
        this.numFirstPartition = Math.min(numFirstPartition, FecContext.maxMediaPackets);
        // Example: rate 100 makes the minimum 4 packets, while rate 80 leaves it at 1.
        minimumMediaPacketsFec = parameters.getFecRate() > highProtectionThreshold ? minimumMediaPackets : 1;
    }

    /**
     * Wraps an RTP packet (header and payload) in RED: the payload type becomes the RED type and
     * a one-byte RED header holds the original payload type.
     */
    public FecRedPacket buildRedPacket(byte[] data, int payloadLength, int rtpHeaderLength, int redPayloadType)
    {
        // data[1] & 0x7F is the original payload type without the marker bit; the block is the
        // payload after the RTP header.
        return new FecRedPacket(data, rtpHeaderLength, redPayloadType, data[1] & 0x7F, data, rtpHeaderLength, payloadLength);
    }

    /**
     * Adds a media packet (its marker bit ends a frame) and generates FEC when a group is
     * complete; false if generating failed.
     */
    public boolean addRtpPacketAndGenerateFec(byte[] data, int payloadLength, int rtpHeaderLength)
    {
        // Parameters change only at the start of a group.
        if (mediaPackets.isEmpty())
        {
            parameters = newParameters;
        }
        // FEC protects at most 48 packets, each no longer than an IP packet
        if (mediaPackets.size() < FecContext.maxMediaPackets && payloadLength + rtpHeaderLength <= FecRawPacket.maxLength)
        {
            FecRawPacket packet = new FecRawPacket();
            packet.setLength(payloadLength + rtpHeaderLength);
            System.arraycopy(data, 0, packet.getData(), 0, packet.getLength());
            mediaPackets.add(packet);
        }
        if ((data[1] & 0x80) == 0)
        {
            return true;
        }
        numFrames++;
        // Generates when the frame limit is reached, or earlier once the rounding overhead is
        // small and enough packets are held.
        if (numFrames == parameters.getMaxFecFrames() || (excessOverheadBelowMax() && minimumMediaPacketsReached()))
        {
            boolean generated = fec.generate(mediaPackets, parameters.getFecRate(), numFirstPartition, parameters.getUseUepProtection(), FecMaskType.Random, fecPackets);
            // With no FEC produced (rate 0, or generate failing before adding any), getFecPacket
            // will never reset, so the group is cleared here.
            if (fecPackets.isEmpty())
            {
                reset();
            }
            return generated;
        }
        return true;
    }

    private void reset()
    {
        mediaPackets.clear();
        numFrames = 0;
    }

    private boolean excessOverheadBelowMax()
    {
        // Actual overhead in 256ths. Example: 3 packets at rate 40 give (120+128)>>8 = 0, raised
        // to 1. Then 256/3 = 85, and 85-40 = 45 < 50, so it is within the limit.
        int overhead = (FecContext.getNumberOfFecPackets(mediaPackets.size(), parameters.getFecRate()) << 8) / mediaPackets.size();
        return overhead - parameters.getFecRate() < maxExcessOverhead;
    }

    // more packets per frame ask for one more packet: longer codes recover better
    private boolean minimumMediaPacketsReached()
    {
        // Example: 1 frame holding 3 packets with minimum 1 is not below 2*1, so 2 packets are
        // needed and 3 suffice.
        int needed = mediaPackets.size() < 2 * numFrames ? minimumMediaPacketsFec : minimumMediaPacketsFec + 1;
        return mediaPackets.size() >= needed;
    }

    public boolean getFecAvailable()
    {
        return !fecPackets.isEmpty();
    }

    /**
     * The next FEC packet in RED, with the last media packet's header (marker cleared) and the
     * given sequence number; null when none is available.
     */
    public FecRedPacket getFecPacket(int redPayloadType, int fecPayloadType, int sequenceNumber, int rtpHeaderLength)
    {
        if (fecPackets.isEmpty())
        {
            return null;
        }
        FecRawPacket packet = fecPackets.remove(0);
        // The header is copied from the last media packet, so its timestamp and SSRC match the
        // group.
        FecRedPacket red = new FecRedPacket(mediaPackets.get(mediaPackets.size() - 1).getData(), rtpHeaderLength, redPayloadType, fecPayloadType, packet.getData(), 0, packet.getLength());
        red.getData()[1] &= 0x7F;
        fm.NetworkBuffer.writeData16(sequenceNumber, red.getData(), 2);
        // Taking the last FEC packet ends the group.
        if (fecPackets.isEmpty())
        {
            reset();
        }
        return red;
    }
}
