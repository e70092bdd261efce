/*
 * Builds and undoes XOR parity packets over groups of RTP packets. On sending, generate gets masks
 * from fillMasks and XORs the chosen media headers and payloads into new FEC packets. On
 * receiving, decode sends each packet through insertMediaPacket or insertFecPacket, which keep the
 * recovered list and the held FEC list sorted and linked to each other through assign.
 * attemptRecovery then rebuilds every packet that is the only gap in one FEC packet's set. The
 * held FEC list is instance state that carries across decode calls.
 */
package fm.icelink.webrtc;

import fm.NetworkBuffer;

import java.util.ArrayList;

/**
 * Generic forward error correction for RTP (ULPFEC, RFC 5109). generate() XORs up to 48 media
 * packets into FEC packets under level-0 masks; decode() keeps the FEC packets it is given and
 * rebuilds a media packet whenever an FEC packet misses exactly one of the packets it covers.
 */
public class FecContext
{
    /**
     * Caps both the number of media packets in a group and the sequence-number span that one
     * 48-bit mask can describe.
     */
    static final int maxMediaPackets = 48;
    /**
     * Limit on FEC packets held for decoding; beyond it the first, oldest entry is dropped.
     */
    static final int maxFecPackets = 48;
    private static final int rtpHeaderSize = 12;
    /**
     * FEC header layout: byte 0 holds E/L and the XORed P, X, CC; byte 1 the XORed M and PT; bytes
     * 2-3 the base sequence number; bytes 4-7 the XORed timestamp; bytes 8-9 the XORed payload
     * length.
     */
    private static final int fecHeaderSize = 10;
    // protection length (2) and a 16-bit mask, or a 48-bit mask when the L bit is set
    private static final int ulpHeaderSizeLBitClear = 4;
    private static final int ulpHeaderSizeLBitSet = 8;

    /**
     * An FEC packet held for decoding, with the sequence numbers it covers and, per number, the
     * media packet once it is known (null while missing).
     */
    private static class FecPacket
    {
        FecRawPacket raw;
        int sequenceNumber;
        long synchronizationSource;
        /**
         * Ascending by mask position; protectedPackets[i] belongs to protectedSequenceNumbers[i]
         * and stays null until that media packet is known.
         */
        int[] protectedSequenceNumbers;
        FecRawPacket[] protectedPackets;
    }

    /**
     * FEC packets held between decode calls, kept in sequence-number order by isNewer.
     */
    private ArrayList<FecPacket> fecPackets = new ArrayList<FecPacket>();

    /**
     * The bytes an FEC packet adds to the largest media packet it covers: the FEC header and a
     * ULP header with a 48-bit mask.
     */
    public static int getPacketOverhead()
    {
        return fecHeaderSize + ulpHeaderSizeLBitSet;
    }

    /**
     * Rounds numMediaPackets * protectionFactor / 256 to the nearest whole number. For example, 10
     * packets at factor 51 give (510+128)>>8 = 2. Any nonzero factor yields at least one: 1 packet
     * at factor 20 gives 0, which is raised to 1.
     */
    static int getNumberOfFecPackets(int numMediaPackets, int protectionFactor)
    {
        int numFecPackets = (numMediaPackets * protectionFactor + (1 << 7)) >> 8;
        if (protectionFactor > 0 && numFecPackets == 0)
        {
            numFecPackets = 1;
        }
        return numFecPackets;
    }

    // true when a comes after b in 16-bit sequence number space
    static boolean isNewer(int a, int b)
    {
        // Example across the wrap: a=2, b=65534 gives (2-65534)&0xFFFF = 4, which is below 0x8000,
        // so 2 counts as newer. The half of the space ahead of b counts as newer.
        return a != b && ((a - b) & 0xFFFF) < 0x8000;
    }

    private static long bit(int position)
    {
        // Position 0 is the top bit of a 48-bit mask, so the mask's big-endian bytes list
        // positions in order.
        return 1L << (47 - position);
    }

    /**
     * Protects the media packets (FecRawPacket, sorted by sequence number, at most 48 and spanning
     * at most 48 sequence numbers) with FEC packets added to fecPackets (FecRawPacket, payload
     * only). The protection factor is the FEC packet count in 256ths of the media packet count.
     * With unequal protection, up to half the FEC packets cover only the first
     * numImportantPackets media packets.
     */
    public boolean generate(ArrayList mediaPackets, int protectionFactor, int numImportantPackets, boolean useUnequalProtection, FecMaskType maskType, ArrayList fecPackets)
    {
        int numMediaPackets = mediaPackets.size();
        if (numMediaPackets == 0 || numMediaPackets > maxMediaPackets)
        {
            return false;
        }
        int[] offsets = new int[numMediaPackets];
        // The RTP sequence number sits in bytes 2-3. Every packet's offset is taken from the first
        // packet's number, modulo 65536.
        int firstSequenceNumber = NetworkBuffer.readData16(((FecRawPacket)mediaPackets.get(0)).getData(), 2);
        for (int i = 0; i < numMediaPackets; i++)
        {
            FecRawPacket media = (FecRawPacket)mediaPackets.get(i);
            if (media.getLength() < rtpHeaderSize)
            {
                return false;
            }
            offsets[i] = (NetworkBuffer.readData16(media.getData(), 2) - firstSequenceNumber) & 0xFFFF;
        }
        // The packets are sorted, so the last offset is the span. A span of 48 or more does not
        // fit the mask.
        if (offsets[numMediaPackets - 1] >= maxMediaPackets)
        {
            return false;
        }
        int numFecPackets = getNumberOfFecPackets(numMediaPackets, protectionFactor);
        // A factor of 0 yields no FEC packets; this counts as success with nothing added.
        if (numFecPackets == 0)
        {
            return true;
        }

        long[] masks = new long[numFecPackets];
        int numImportant = Math.min(numImportantPackets, numMediaPackets);
        // The first numFecForImportant masks cover only the important packets; the rest cover all
        // of them. Example: 6 FEC packets with 3 important and unequal protection gives min(3, 3)
        // = 3 masks over packets 0-2 and 3 masks over all.
        int numFecForImportant = (useUnequalProtection && numImportant > 0) ? Math.min(numImportant, numFecPackets / 2) : 0;
        fillMasks(masks, 0, numFecForImportant, numImportant, maskType);
        fillMasks(masks, numFecForImportant, numFecPackets - numFecForImportant, numMediaPackets, maskType);

        // a mask bit stands for a sequence number, so unprotected numbers in between stay zero
        boolean lBit = offsets[numMediaPackets - 1] >= 16;
        // Offsets of 16 and above need the 6-byte mask instead of the 2-byte one, which puts the
        // XORed payload at byte 18 instead of 14.
        int ulpHeaderSize = lBit ? ulpHeaderSizeLBitSet : ulpHeaderSizeLBitClear;
        int payloadOffset = fecHeaderSize + ulpHeaderSize;
        for (int f = 0; f < numFecPackets; f++)
        {
            // A new raw packet's buffer starts zero-filled, which the XOR accumulation below
            // depends on.
            FecRawPacket fec = new FecRawPacket();
            byte[] data = fec.getData();
            long mask = 0;
            for (int i = 0; i < numMediaPackets; i++)
            {
                // masks[f] selects packets by their place in the list. The bit written into the
                // header is moved to the packet's sequence offset.
                if ((masks[f] & bit(i)) == 0)
                {
                    continue;
                }
                mask |= bit(offsets[i]);
                FecRawPacket media = (FecRawPacket)mediaPackets.get(i);
                byte[] mediaData = media.getData();
                int payloadLength = media.getLength() - rtpHeaderSize;
                // P, X, CC, M, PT; timestamp; payload length; payload
                data[0] ^= mediaData[0];
                data[1] ^= mediaData[1];
                for (int j = 4; j < 8; j++)
                {
                    data[j] ^= mediaData[j];
                }
                // Payload lengths are XORed too, so the receiver can recover the missing packet's
                // length.
                data[8] ^= (byte)(payloadLength >> 8);
                data[9] ^= (byte)payloadLength;
                for (int j = 0; j < payloadLength; j++)
                {
                    data[payloadOffset + j] ^= mediaData[rtpHeaderSize + j];
                }
                // The FEC payload is as long as the longest covered payload; shorter payloads XOR
                // in as if zero-padded.
                fec.setLength(Math.max(fec.getLength(), payloadOffset + payloadLength));
            }
            // E clear, L as needed; the first media packet's number is the base for every mask
            data[0] = (byte)((data[0] & 0x3F) | (lBit ? 0x40 : 0));
            NetworkBuffer.writeData16(firstSequenceNumber, data, 2);
            // The protection length is the XORed payload span just built.
            NetworkBuffer.writeData16(fec.getLength() - payloadOffset, data, 10);
            for (int j = 0; j < ulpHeaderSize - 2; j++)
            {
                // Writes the mask bytes from the top down: j=0 takes bits 47-40. A 2-byte mask
                // writes only the first two bytes, which is enough because every offset is below
                // 16.
                data[12 + j] = (byte)(mask >>> (40 - 8 * j));
            }
            fecPackets.add(fec);
        }
        return true;
    }

    /**
     * Fills count masks from offset, covering the first numMediaPackets positions: one FEC packet
     * covers them all; otherwise bursty masks interleave (position j goes to FEC packet j mod
     * count) and random masks add each position to the next FEC packet as well.
     */
    private static void fillMasks(long[] masks, int offset, int count, int numMediaPackets, FecMaskType maskType)
    {
        // Random example with count 3 and 6 positions: FEC 0 takes 0 and 3 through j%3, plus 2 and
        // 5 through (j+1)%3, so every position lands in two FEC packets. With count 2, Random
        // builds the same masks as Bursty.
        for (int i = 0; i < count; i++)
        {
            for (int j = 0; j < numMediaPackets; j++)
            {
                if (count == 1 || j % count == i || (maskType == FecMaskType.Random && count > 2 && (j + 1) % count == i))
                {
                    masks[offset + i] |= bit(j);
                }
            }
        }
    }

    /**
     * Takes every packet off receivedPackets (FecReceivedPacket): media packets join
     * recoveredPackets (FecRecoveredPacket, kept sorted by sequence number, at most 48), FEC
     * packets are kept (at most 48) until they have rebuilt their one missing packet or cover
     * nothing missing. Rebuilt packets join recoveredPackets.
     */
    public boolean decode(ArrayList receivedPackets, ArrayList recoveredPackets)
    {
        // Checked only when the recovered list is full. The first incoming number is compared with
        // the newest kept one.
        if (recoveredPackets.size() == maxMediaPackets && !receivedPackets.isEmpty())
        {
            FecRecoveredPacket last = (FecRecoveredPacket)recoveredPackets.get(recoveredPackets.size() - 1);
            if (Math.abs(((FecReceivedPacket)receivedPackets.get(0)).getSequenceNumber() - last.sequenceNumber) > maxMediaPackets)
            {
                // a big gap: what was recovered so far is of no further use
                recoveredPackets.clear();
                fecPackets.clear();
            }
        }
        while (!receivedPackets.isEmpty())
        {
            // The caller's list is drained; it is empty when decode returns.
            FecReceivedPacket received = (FecReceivedPacket)receivedPackets.remove(0);
            // an FEC packet this far from the received one belongs before a sequence number wrap
            if (!fecPackets.isEmpty() && Math.abs(received.getSequenceNumber() - fecPackets.get(0).sequenceNumber) > 0x3FFF)
            {
                fecPackets.remove(0);
            }
            if (received.getIsFec())
            {
                insertFecPacket(received, recoveredPackets);
            }
            else
            {
                // Received media enters already marked returned, because FecReceiver passes it on
                // before decoding.
                insertMediaPacket(new FecRecoveredPacket(received.getRaw(), received.getSequenceNumber(), true), recoveredPackets);
            }
        }
        // Recovery runs once after the whole batch, so FEC and media packets may arrive in any
        // order within it.
        attemptRecovery(recoveredPackets);
        return true;
    }

    /**
     * Inserts before the first packet newer than the new one and ignores a duplicate sequence
     * number. It then fills the packet's slot in every held FEC packet and, past 48 entries, drops
     * from the front, where the oldest sit.
     */
    private void insertMediaPacket(FecRecoveredPacket packet, ArrayList recoveredPackets)
    {
        int index = recoveredPackets.size();
        for (int i = 0; i < recoveredPackets.size(); i++)
        {
            int sequenceNumber = ((FecRecoveredPacket)recoveredPackets.get(i)).sequenceNumber;
            if (sequenceNumber == packet.sequenceNumber)
            {
                return;
            }
            if (index == recoveredPackets.size() && isNewer(sequenceNumber, packet.sequenceNumber))
            {
                index = i;
            }
        }
        recoveredPackets.add(index, packet);
        for (FecPacket fec : fecPackets)
        {
            assign(fec, packet);
        }
        while (recoveredPackets.size() > maxMediaPackets)
        {
            recoveredPackets.remove(0);
        }
    }

    /**
     * Puts the packet's buffer into every slot whose sequence number matches.
     */
    private static void assign(FecPacket fec, FecRecoveredPacket packet)
    {
        for (int i = 0; i < fec.protectedSequenceNumbers.length; i++)
        {
            if (fec.protectedSequenceNumbers[i] == packet.sequenceNumber)
            {
                fec.protectedPackets[i] = packet.getRaw();
            }
        }
    }

    private void insertFecPacket(FecReceivedPacket received, ArrayList recoveredPackets)
    {
        int index = fecPackets.size();
        for (int i = 0; i < fecPackets.size(); i++)
        {
            if (fecPackets.get(i).sequenceNumber == received.getSequenceNumber())
            {
                return;
            }
            if (index == fecPackets.size() && isNewer(fecPackets.get(i).sequenceNumber, received.getSequenceNumber()))
            {
                index = i;
            }
        }
        byte[] data = received.getRaw().getData();
        int base = NetworkBuffer.readData16(data, 2);
        // L bit set means 6 mask bytes (48 positions); otherwise 2 bytes (16 positions).
        int maskBytes = (data[0] & 0x40) != 0 ? 6 : 2;
        int count = 0;
        int[] sequenceNumbers = new int[maskBytes * 8];
        for (int position = 0; position < maskBytes * 8; position++)
        {
            // The mask starts at byte 12, with position 0 at its top bit, so position p stands for
            // base+p. Example: base 100 and mask bytes 0xA0 0x00 cover 100 and 102.
            if ((data[12 + position / 8] & (0x80 >> (position % 8))) != 0)
            {
                sequenceNumbers[count++] = (base + position) & 0xFFFF;
            }
        }
        // A mask with no bits protects nothing and is not kept.
        if (count == 0)
        {
            return;
        }
        FecPacket fec = new FecPacket();
        fec.raw = received.getRaw();
        fec.sequenceNumber = received.getSequenceNumber();
        fec.synchronizationSource = received.getSynchronizationSource();
        fec.protectedSequenceNumbers = java.util.Arrays.copyOf(sequenceNumbers, count);
        fec.protectedPackets = new FecRawPacket[count];
        // Links packets already recovered, so the missing count is right from the start.
        for (Object recovered : recoveredPackets)
        {
            assign(fec, (FecRecoveredPacket)recovered);
        }
        fecPackets.add(index, fec);
        // Index 0 is the oldest by sequence order, so that is the one dropped.
        if (fecPackets.size() > maxFecPackets)
        {
            fecPackets.remove(0);
        }
    }

    /**
     * Runs until no held FEC packet has exactly one gap. One gap: rebuild the packet and restart
     * from the front. No gap: drop the FEC packet. More gaps: keep it until later packets arrive.
     */
    private void attemptRecovery(ArrayList recoveredPackets)
    {
        for (int i = 0; i < fecPackets.size(); )
        {
            FecPacket fec = fecPackets.get(i);
            int missing = 0;
            for (FecRawPacket packet : fec.protectedPackets)
            {
                if (packet == null)
                {
                    missing++;
                }
            }
            if (missing == 1)
            {
                // Removed before recovering, so a rebuild that returns null also drops it; i then
                // already points at the next entry.
                fecPackets.remove(i);
                FecRecoveredPacket recovered = recover(fec);
                if (recovered != null)
                {
                    insertMediaPacket(recovered, recoveredPackets);
                    // the new packet may complete another FEC packet's set
                    i = 0;
                }
            }
            else if (missing == 0)
            {
                fecPackets.remove(i);
            }
            else
            {
                i++;
            }
        }
    }

    private static FecRecoveredPacket recover(FecPacket fec)
    {
        byte[] fecData = fec.raw.getData();
        int ulpHeaderSize = (fecData[0] & 0x40) != 0 ? ulpHeaderSizeLBitSet : ulpHeaderSizeLBitClear;
        int protectionLength = NetworkBuffer.readData16(fecData, 10);
        // Rejects a packet too short for its headers, a protection length above 1488 bytes, or a
        // payload running past the packet's end.
        if (fec.raw.getLength() < fecHeaderSize + ulpHeaderSize || protectionLength > FecRawPacket.maxLength - rtpHeaderSize
            || fecHeaderSize + ulpHeaderSize + protectionLength > fec.raw.getLength())
        {
            return null;
        }
        FecRecoveredPacket recovered = new FecRecoveredPacket(new FecRawPacket(), 0, false);
        byte[] data = recovered.getRaw().getData();
        // Starts from the FEC payload; XORing the present payloads removes them and leaves the
        // missing one.
        System.arraycopy(fecData, fecHeaderSize + ulpHeaderSize, data, rtpHeaderSize, protectionLength);
        data[0] = fecData[0];
        data[1] = fecData[1];
        System.arraycopy(fecData, 4, data, 4, 4);
        // XORing the present lengths leaves the missing length. Example: FEC over lengths 300 and
        // 200 stores 300^200, and XOR with the present 200 yields 300.
        int lengthRecovery = NetworkBuffer.readData16(fecData, 8);
        for (int i = 0; i < fec.protectedPackets.length; i++)
        {
            FecRawPacket packet = fec.protectedPackets[i];
            if (packet == null)
            {
                // The single null slot names the missing sequence number.
                recovered.sequenceNumber = fec.protectedSequenceNumbers[i];
                continue;
            }
            byte[] source = packet.getData();
            data[0] ^= source[0];
            data[1] ^= source[1];
            for (int j = 4; j < 8; j++)
            {
                data[j] ^= source[j];
            }
            lengthRecovery ^= packet.getLength() - rtpHeaderSize;
            for (int j = rtpHeaderSize; j < packet.getLength(); j++)
            {
                data[j] ^= source[j];
            }
        }
        // version 2, no padding
        data[0] = (byte)((data[0] | 0x80) & 0xBF);
        NetworkBuffer.writeData16(recovered.sequenceNumber, data, 2);
        // The SSRC comes from the RTP packet that carried the FEC.
        NetworkBuffer.writeData32(fec.synchronizationSource, data, 8);
        recovered.getRaw().setLength((lengthRecovery & 0xFFFF) + rtpHeaderSize);
        return recovered;
    }
}
