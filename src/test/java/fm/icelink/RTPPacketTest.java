/*
 * Writes RTP packets and parses them back. It covers extreme field values, skipping the CSRC list,
 * header extension and padding, and the inputs for which parseBytes returns null, including one
 * that only RTCP could carry.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTPPacketTest
{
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
    public void writeAndParseBack()
    {
        RTPPacket packet = new RTPPacket(bytes(1, 2, 3));
        // ICEMediaStream.sendRTP numbers packets whose sequence number was never set.
        assertTrue(packet.getSequenceNumber() < 0);
        packet.setMarker(true);
        packet.setPayloadType((byte)96);
        packet.setSequenceNumber(65535);
        packet.setTimestamp(4294967295L);
        packet.setSynchronizationSource(0x89ABCDEFL);
        // 0x80 is version 2; 0xE0 is the marker bit 0x80 OR payload type 96 (0x60); the sequence
        // number and timestamp are at their unsigned maximums, all ones.
        byte[] expected = bytes(0x80, 0xE0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x89, 0xAB, 0xCD, 0xEF, 1, 2, 3);
        assertArrayEquals(expected, packet.getBytes());

        RTPPacket parsed = RTPPacket.parseBytes(expected);
        assertTrue(parsed.getMarker());
        assertEquals(96, parsed.getPayloadType());
        assertEquals(65535, parsed.getSequenceNumber());
        assertEquals(4294967295L, parsed.getTimestamp());
        assertEquals(0x89ABCDEFL, parsed.getSynchronizationSource());
        assertArrayEquals(expected, parsed.getBytes());
    }

    @Test
    public void csrcExtensionAndPaddingAreSkipped()
    {
        // P and X set, one CSRC, a one-word extension, payload 9 8 and three bytes of padding.
        byte[] packet = bytes(0xB1, 0x00, 0, 7, 0, 0, 0, 9, 0, 0, 0, 1, 0xCC, 0xCC, 0xCC, 0xCC,
            0xBE, 0xDE, 0, 1, 0x10, 0xAA, 0, 0, 9, 8, 0, 0, 3);
        // 12 header + 4 CSRC + 8 extension (4-byte header plus one word) + 2 payload + 3 padding =
        // 29 bytes, and the last byte, 3, gives the padding count.
        RTPPacket parsed = RTPPacket.parseBytes(packet);
        assertArrayEquals(bytes(9, 8), parsed.getPayload());
        assertEquals(7, parsed.getSequenceNumber());
        // getBytes writes a plain 12-byte header with P, X and the CSRC count cleared, so only the
        // payload is kept.
        assertArrayEquals(bytes(0x80, 0x00, 0, 7, 0, 0, 0, 9, 0, 0, 0, 1, 9, 8), parsed.getBytes());
    }

    @Test
    public void malformedPacketsGiveNull()
    {
        // 11 bytes, one short of the fixed header.
        assertNull(RTPPacket.parseBytes(bytes(0x80, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0)));
        // Version 1.
        assertNull(RTPPacket.parseBytes(bytes(0x40, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1)));
        // Padding longer than the packet, a CSRC list past the end, a cut extension header.
        assertNull(RTPPacket.parseBytes(bytes(0xA0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 2, 5)));
        assertNull(RTPPacket.parseBytes(bytes(0x82, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2)));
        assertNull(RTPPacket.parseBytes(bytes(0x90, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0xBE, 0xDE)));
        // A sender report on a shared port is RTCP, not RTP payload type 72.
        assertNull(RTPPacket.parseBytes(bytes(0x80, 200, 0, 6, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0)));
    }
}
