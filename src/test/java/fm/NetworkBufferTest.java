/*
 * Writes values of each unsigned width, plus length-prefixed opaque byte strings, into a
 * ByteCollection, a byte array and a byte stream, then reads them back in the same order. An
 * offset holder must advance past each field as it is read. The second test checks how each form
 * behaves when a length prefix claims more bytes than are present.
 */
package fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NetworkBufferTest
{
    private static final byte[] PAYLOAD = { 1, (byte)0xFF, 0, 42 };

    @Test
    public void unsignedIntegersAndOpaqueStringsRoundTripThroughCollectionArrayAndStream()
    {
        ByteCollection buffer = new ByteCollection();
        // Every width is written with all bits set but the lowest, so a read that lost a byte or
        // sign-extended one would show a different value.
        NetworkBuffer.writeBuffer8(0xFE, buffer);
        NetworkBuffer.writeBuffer16(0xFFFE, buffer);
        NetworkBuffer.writeBuffer24(0xFFFFFE, buffer);
        NetworkBuffer.writeBuffer32(0xFFFFFFFEL, buffer);
        NetworkBuffer.writeBuffer40(0xFFFFFFFFFEL, buffer);
        NetworkBuffer.writeBuffer48(0xFFFFFFFFFFFEL, buffer);
        NetworkBuffer.writeBuffer56(0xFFFFFFFFFFFFFEL, buffer);
        // -2 is the 64-bit all-ones-but-lowest pattern, which fits only as a signed long.
        NetworkBuffer.writeBuffer64(-2L, buffer);
        // Opaque16 writes a 2-byte length and then the 4 payload bytes, hence the 2 + 4 at the end
        // of the count.
        NetworkBuffer.writeBufferOpaque16(PAYLOAD, buffer);
        assertEquals(1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 2 + 4, buffer.getCount());
        IntegerHolder offset = new IntegerHolder(0);
        // Each read takes a start offset and moves the holder just past the field, so passing
        // getValue starts the next read where this one ended.
        assertEquals(0xFE, NetworkBuffer.readBuffer8(buffer, offset.getValue(), offset));
        assertEquals(0xFFFE, NetworkBuffer.readBuffer16(buffer, offset.getValue(), offset));
        assertEquals(0xFFFFFE, NetworkBuffer.readBuffer24(buffer, offset.getValue(), offset));
        assertEquals(0xFFFFFFFEL, NetworkBuffer.readBuffer32(buffer, offset.getValue(), offset));
        assertEquals(0xFFFFFFFFFEL, NetworkBuffer.readBuffer40(buffer, offset.getValue(), offset));
        assertEquals(0xFFFFFFFFFFFEL, NetworkBuffer.readBuffer48(buffer, offset.getValue(), offset));
        assertEquals(0xFFFFFFFFFFFFFEL, NetworkBuffer.readBuffer56(buffer, offset.getValue(), offset));
        assertEquals(-2L, NetworkBuffer.readBuffer64(buffer, offset.getValue(), offset));
        assertArrayEquals(PAYLOAD, NetworkBuffer.readBufferOpaque16(buffer, offset.getValue(), offset));
        assertEquals(buffer.getCount(), offset.getValue());

        // The 16-, 24- and 40-bit values take 2 + 3 + 5 bytes, and opaque8 adds a 1-byte length to
        // the 4 payload bytes, 15 bytes in all.
        byte[] data = new byte[2 + 3 + 5 + 1 + 4];
        offset.setValue(0);
        NetworkBuffer.writeData16(0xABCD, data, offset.getValue(), offset);
        NetworkBuffer.writeData24(0x123456, data, offset.getValue(), offset);
        // 0x8000000001 sets the top bit of the 40-bit field, which a signed read would turn
        // negative.
        NetworkBuffer.writeData40(0x8000000001L, data, offset.getValue(), offset);
        NetworkBuffer.writeDataOpaque8(PAYLOAD, data, offset.getValue(), offset);
        offset.setValue(0);
        assertEquals(0xABCD, NetworkBuffer.readData16(data, offset.getValue(), offset));
        assertEquals(0x123456, NetworkBuffer.readData24(data, offset.getValue(), offset));
        assertEquals(0x8000000001L, NetworkBuffer.readData40(data, offset.getValue(), offset));
        assertArrayEquals(PAYLOAD, NetworkBuffer.readDataOpaque8(data, offset.getValue(), offset));

        ByteOutputStream out = new ByteOutputStream();
        NetworkBuffer.writeStream32(0xDEADBEEFL, out);
        NetworkBuffer.writeStream64(Long.MIN_VALUE + 1, out);
        NetworkBuffer.writeStreamOpaque24(PAYLOAD, out);
        ByteInputStream in = new ByteInputStream(out.toByteArray());
        assertEquals(0xDEADBEEFL, NetworkBuffer.readStream32(in));
        assertEquals(Long.MIN_VALUE + 1, NetworkBuffer.readStream64(in));
        assertArrayEquals(PAYLOAD, NetworkBuffer.readStreamOpaque24(in));
        // Once the stream is used up, an opaque read gives null.
        assertNull(NetworkBuffer.readStreamOpaque8(in));
    }

    @Test
    public void declaredLengthLongerThanTheData()
    {
        // The first byte declares 5 payload bytes, but only 2 follow.
        byte[] data = { 5, 1, 2 };
        try
        {
            // Arrays and collections throw here rather than return a short result.
            NetworkBuffer.readDataOpaque8(data, 0);
            fail("array");
        }
        catch (IndexOutOfBoundsException expected)
        {
        }
        try
        {
            NetworkBuffer.readBufferOpaque8(new ByteCollection(data), 0);
            fail("collection");
        }
        catch (IndexOutOfBoundsException expected)
        {
        }
        // A stream gives what it has; the caller compares lengths.
        assertArrayEquals(new byte[] { 1, 2 }, NetworkBuffer.readStreamOpaque8(new ByteInputStream(data)));
        try
        {
            // Only 3 bytes are there for a 4-byte integer.
            NetworkBuffer.readStream32(new ByteInputStream(data));
            fail("stream integer");
        }
        catch (Exception expected)
        {
            assertEquals("Cannot read value beyond end of stream.", expected.getMessage());
        }
    }
}
