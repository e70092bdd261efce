/*
 * Encodes RTCP packets and parses them back. Compound packets must come out with exact header,
 * length and padding bytes, parse into the right subclasses and re-encode identically. Malformed
 * input must make parseBytes return null for the whole buffer. bytes lets byte values above 127 be
 * written as plain ints.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class RTCPPacketTest
{
    /**
     * Each int is cast to byte, so 0xFF and 255 both become -1.
     */
    private static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            bytes[i] = (byte)values[i];
        }
        return bytes;
    }

    @Test
    public void reportsSdesAndByeRoundTrip()
    {
        Date time = new Date(1700000000123L);
        // The first report block's cumulative loss is -3, which must be written as the 24-bit
        // value FF FF FD, and its 65539 as 00 01 00 03, as checked below.
        RTCPSrPacket sr = new RTCPSrPacket(0x11223344L, time, 160, 2, 320);
        sr.setReportBlocks(new RTCPReportBlock[] {
            new RTCPReportBlock(0xAABBCCDDL, (short)12, -3, 65539, 10, 0x12345678L, 32768),
            new RTCPReportBlock(5, (short)0, 7, 1, 0, 0, 0) });
        RTCPRrPacket rr = new RTCPRrPacket(0x55L);
        rr.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock(6, (short)255, 0x7FFFFF, 2, 3, 4, 5) });
        RTCPSdesPacket sdes = new RTCPSdesPacket();
        sdes.setSourceDescriptionChunks(new RTCPSourceDescriptionChunk[] { new RTCPSourceDescriptionChunk(0x11223344L, "ab"), new RTCPSourceDescriptionChunk(9, "cname@x") });
        RTCPByePacket bye = new RTCPByePacket(new long[] { 0x11223344L });
        bye.setReasonForLeaving("gone");
        // The SR is 4 header + 4 SSRC + 20 sender-info + 2 × 24 block bytes = 76 bytes, 19 words,
        // so its length field is 18; its first block starts at byte 28; the RR is 8 + 24 = 32
        // bytes, so the SDES starts at 108.
        byte[] compound = RTCPPacket.getBytes(new RTCPPacket[] { sr, rr, sdes, bye });

        // SR: V=2 with 2 blocks, type 200, 18 words after the header; then the first block's
        // fraction lost and 24-bit cumulative loss.
        assertArrayEquals(bytes(0x82, 200, 0, 18, 0x11, 0x22, 0x33, 0x44), Arrays.copyOfRange(compound, 0, 8));
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC, 0xDD, 12, 0xFF, 0xFF, 0xFD, 0, 1, 0, 3), Arrays.copyOfRange(compound, 28, 40));
        // SDES after SR (76 bytes) and RR (32 bytes): chunk "ab" is SSRC, CNAME item and 2 nulls.
        assertArrayEquals(bytes(0x82, 202, 0, 7, 0x11, 0x22, 0x33, 0x44, 1, 2, 'a', 'b', 0, 0), Arrays.copyOfRange(compound, 108, 122));
        // BYE: one SSRC, the reason's length and text, padded to a word.
        assertArrayEquals(bytes(0x81, 203, 0, 3, 0x11, 0x22, 0x33, 0x44, 4, 'g', 'o', 'n', 'e', 0, 0, 0), Arrays.copyOfRange(compound, compound.length - 16, compound.length));

        RTCPPacket[] parsed = RTCPPacket.parseBytes(compound);
        assertEquals(4, parsed.length);
        // Date equality compares milliseconds, so the timestamp must survive encoding down to the
        // millisecond.
        assertEquals(time, ((RTCPSrPacket)parsed[0]).getTimestamp());
        assertEquals(0x11223344L, ((RTCPSrPacket)parsed[0]).getSynchronizationSource());
        assertEquals(2, ((RTCPSrPacket)parsed[0]).getReportBlocks().length);
        assertEquals(1, ((RTCPRrPacket)parsed[1]).getReportBlocks().length);
        assertEquals(2, ((RTCPSdesPacket)parsed[2]).getSourceDescriptionChunks().length);
        assertEquals("gone", ((RTCPByePacket)parsed[3]).getReasonForLeaving());
        // Re-encoding the parsed packets must reproduce every byte, padding included.
        assertArrayEquals(compound, RTCPPacket.getBytes(parsed));
    }

    @Test
    public void feedbackAndAppRoundTrip()
    {
        RTCPPliPacket pli = new RTCPPliPacket(0x1111L);
        pli.setPacketSenderSynchronizationSource(0x2222L);
        // FMT 1 sits in the count bits with length 2; the sender SSRC set by the setter is written
        // first, and the media SSRC from the constructor second.
        assertArrayEquals(bytes(0x81, 206, 0, 2, 0, 0, 0x22, 0x22, 0, 0, 0x11, 0x11), pli.getBytes());

        // Six packets, all type 206 except the middle and the last; for type 206 the count field
        // decides which feedback subclass parseBytes builds, as the instanceof checks below show.
        byte[] compound = bytes(
            0x81, 206, 0, 2, 0, 0, 0x22, 0x22, 0, 0, 0x11, 0x11,
            0x81, 205, 0, 3, 0, 0, 0, 1, 0, 0, 0, 2, 0, 100, 0, 5,
            0x82, 206, 0, 3, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0x40, 0x20, 0x05,
            0x83, 206, 0, 3, 0, 0, 0, 1, 0, 0, 0, 2, 8, 96, 0xAB, 0,
            0x8F, 206, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 'R', 'E', 'M', 'B', 1, 2, 3, 4,
            0x81, 204, 0, 2, 0, 0, 0, 1, 'N', 'A', 'M', 'E');
        RTCPPacket[] parsed = RTCPPacket.parseBytes(compound);
        assertEquals(6, parsed.length);
        assertTrue(parsed[0] instanceof RTCPPliPacket && parsed[1] instanceof RTCPGenericNackPacket && parsed[2] instanceof RTCPSliPacket);
        assertTrue(parsed[3] instanceof RTCPRpsiPacket && parsed[4] instanceof RTCPAfbPacket && parsed[5] instanceof RTCPAppPacket);
        assertArrayEquals(compound, RTCPPacket.getBytes(parsed));
    }

    @Test
    public void paddingUnknownTypesAndMalformed()
    {
        // A padded RR (4 padding bytes) and an XR (type 207), which is skipped.
        RTCPPacket[] parsed = RTCPPacket.parseBytes(bytes(0xA0, 201, 0, 2, 0, 0, 0, 0x55, 0, 0, 0, 4, 0x80, 207, 0, 1, 0, 0, 0, 1));
        assertEquals(1, parsed.length);
        assertEquals(0x55L, ((RTCPRrPacket)parsed[0]).getSynchronizationSource());
        // Re-encoding drops the padding, so the P bit is cleared and the length goes from 2 to 1.
        assertArrayEquals(bytes(0x80, 201, 0, 1, 0, 0, 0, 0x55), parsed[0].getBytes());
        // An SDES chunk without its null item ends the chunk list.
        RTCPSdesPacket sdes = (RTCPSdesPacket)RTCPPacket.parseBytes(bytes(0x81, 202, 0, 2, 0, 0, 0, 1, 1, 2, 'a', 'b'))[0];
        assertEquals(0, sdes.getSourceDescriptionChunks().length);

        // Version 1 in the top bits is rejected.
        assertNull(RTCPPacket.parseBytes(bytes(0x40, 201, 0, 1, 0, 0, 0, 1)));
        // A length of 2 words promises 12 bytes, but only 8 are present.
        assertNull(RTCPPacket.parseBytes(bytes(0x80, 201, 0, 2, 0, 0, 0, 1)));
        // Two bytes left over after a whole packet are too short for a header, and the whole
        // buffer is rejected.
        assertNull(RTCPPacket.parseBytes(bytes(0x80, 201, 0, 1, 0, 0, 0, 1, 0x80, 201)));
        // An SR with length 1 has no room for its sender info.
        assertNull(RTCPPacket.parseBytes(bytes(0x80, 200, 0, 1, 0, 0, 0, 1)));
        // An APP packet with no room for its four-character name.
        assertNull(RTCPPacket.parseBytes(bytes(0x80, 204, 0, 1, 0, 0, 0, 1)));
        // A feedback packet of length 1 has the sender SSRC but no media SSRC.
        assertNull(RTCPPacket.parseBytes(bytes(0x81, 206, 0, 1, 0, 0, 0, 1)));
        // A padding count of 9 is more than the 8-byte packet holds.
        assertNull(RTCPPacket.parseBytes(bytes(0xA0, 201, 0, 1, 0, 0, 0, 9)));
    }
}
