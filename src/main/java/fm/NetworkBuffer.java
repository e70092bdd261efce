/*
 * Reads and writes fixed-width integers of 1 to 8 bytes, and length-prefixed byte arrays, over
 * three kinds of storage: ByteCollection buffers, raw byte arrays, and
 * ByteInputStream/ByteOutputStream streams. Widths that match no primitive are decoded by copying
 * the field bytes to the end of a zero-filled 4- or 8-byte array and passing that array to
 * BitAssistant. When writing, those widths drop leading bytes from a full BitAssistant encoding.
 * Offset-based reads and writes report the position just past the field through an IntegerHolder,
 * and the opaque methods chain on it: the length prefix advances the holder, and the body is
 * handled from that new position. Overloads without a holder use a local one, and no state is kept
 * in the class.
 */
package fm;

import java.util.Arrays;

public class NetworkBuffer
{
    /**
     * Caps the first array that readStream allocates, and so the size of its first read request.
     */
    private static final int STREAM_READ_CHUNK = 8192;
    /**
     * Decodes a 2-byte field by copying it into the last two slots of a zero-filled 4-byte array
     * and passing that array, from index 0, to BitAssistant.toIntegerNetwork. The buffer forms
     * always go through this copy because ByteCollection is read one byte at a time with get.
     */
    public static int fromBuffer16(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toIntegerNetwork(NetworkBuffer.padded4FromCollection(buffer, value_offset, 2), 0);
    }

    /**
     * Same padding with three bytes: for value_offset 10, slots 1 to 3 of the 4-byte array receive
     * buffer bytes 10, 11 and 12, and slot 0 stays zero.
     */
    public static int fromBuffer24(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toIntegerNetwork(NetworkBuffer.padded4FromCollection(buffer, value_offset, 3), 0);
    }

    /**
     * A 4-byte field is decoded as a long rather than an int: it is padded into the last four
     * slots of an 8-byte array, so the decoder sees four leading zero bytes.
     */
    public static long fromBuffer32(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromCollection(buffer, value_offset, 4), 0);
    }

    /**
     * Five bytes fill slots 3 to 7 of the 8-byte array; the 48- and 56-bit forms below leave two
     * and one leading zeros.
     */
    public static long fromBuffer40(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromCollection(buffer, value_offset, 5), 0);
    }

    public static long fromBuffer48(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromCollection(buffer, value_offset, 6), 0);
    }

    public static long fromBuffer56(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromCollection(buffer, value_offset, 7), 0);
    }

    /**
     * All eight slots are filled from the buffer, so no zero prefix remains and the whole 64-bit
     * pattern reaches toLongNetwork.
     */
    public static long fromBuffer64(ByteCollection buffer, int value_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromCollection(buffer, value_offset, 8), 0);
    }

    /**
     * Masking with 0xFF maps the signed byte from get onto 0 to 255, so a stored byte of -1 yields
     * 255.
     */
    public static int fromBuffer8(ByteCollection buffer, int value_offset)
    {
        return ((buffer.get(value_offset) & 0xFF));
    }

    /**
     * Widths 16, 32 and 64 decode straight from data at data_offset through BitAssistant with no
     * copy. Widths 24, 40, 48 and 56 are first padded by padded4FromArray or padded8FromArray.
     */
    public static int fromData16(byte[] data, int data_offset)
    {
        return BitAssistant.toIntegerFromShortNetwork(data, data_offset);
    }

    /**
     * Three bytes go into slots 1 to 3 of a 4-byte array before decoding, as in fromBuffer24.
     */
    public static int fromData24(byte[] data, int data_offset)
    {
        return BitAssistant.toIntegerNetwork(NetworkBuffer.padded4FromArray(data, data_offset, 3), 0);
    }

    /**
     * Reads the four bytes in place and returns them widened to long by
     * BitAssistant.toLongFromIntegerNetwork.
     */
    public static long fromData32(byte[] data, int data_offset)
    {
        return BitAssistant.toLongFromIntegerNetwork(data, data_offset);
    }

    public static long fromData40(byte[] data, int data_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromArray(data, data_offset, 5), 0);
    }

    public static long fromData48(byte[] data, int data_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromArray(data, data_offset, 6), 0);
    }

    public static long fromData56(byte[] data, int data_offset)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromArray(data, data_offset, 7), 0);
    }

    /**
     * The field already spans eight bytes, so it is decoded in place with no padding copy.
     */
    public static long fromData64(byte[] data, int data_offset)
    {
        return BitAssistant.toLongNetwork(data, data_offset);
    }

    public static int fromData8(byte[] data, int data_offset)
    {
        // Same 0 to 255 masking as fromBuffer8, applied to the array element directly.
        return ((data[data_offset] & 0xFF));
    }

    /**
     * Reads exactly two bytes into a padded 4-byte array. A stream that cannot deliver both bytes
     * in one read raises an exception from readRightAlignedFromStream rather than returning a
     * partial value.
     */
    public static int fromStream16(ByteInputStream stream)
    {
        return BitAssistant.toIntegerNetwork(NetworkBuffer.padded4FromStream(stream, 2), 0);
    }

    public static int fromStream24(ByteInputStream stream)
    {
        return BitAssistant.toIntegerNetwork(NetworkBuffer.padded4FromStream(stream, 3), 0);
    }

    /**
     * Four bytes land in the tail of an 8-byte array, so the result is a long, as in fromBuffer32.
     */
    public static long fromStream32(ByteInputStream stream)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromStream(stream, 4), 0);
    }

    public static long fromStream40(ByteInputStream stream)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromStream(stream, 5), 0);
    }

    public static long fromStream48(ByteInputStream stream)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromStream(stream, 6), 0);
    }

    public static long fromStream56(ByteInputStream stream)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromStream(stream, 7), 0);
    }

    /**
     * Eight bytes fill the entire array, so nothing stays zero.
     */
    public static long fromStream64(ByteInputStream stream)
    {
        return BitAssistant.toLongNetwork(NetworkBuffer.padded8FromStream(stream, 8), 0);
    }

    /**
     * Returns the stream's single-byte read result without masking. readStreamOpaque8 treats a
     * negative result here as no length and returns null.
     */
    public static int fromStream8(ByteInputStream stream)
    {
        return stream.read();
    }

    /**
     * The padded helpers fix the target width at 4 for int results and 8 for long results;
     * value_length is the number of real bytes placed at the end.
     */
    private static byte[] padded4FromCollection(ByteCollection buffer, int value_offset, int value_length)
    {
        return NetworkBuffer.copyRightAlignedFromCollection(buffer, 4, value_offset, value_length);
    }

    private static byte[] padded4FromArray(byte[] data, int data_offset, int value_length)
    {
        return NetworkBuffer.copyRightAlignedFromArray(data, 4, data_offset, value_length);
    }

    /**
     * Stream variant with a 4-byte target; it consumes value_length bytes from the stream's
     * current position.
     */
    private static byte[] padded4FromStream(ByteInputStream stream, int value_length)
    {
        return NetworkBuffer.readRightAlignedFromStream(stream, 4, value_length);
    }

    private static byte[] padded8FromCollection(ByteCollection buffer, int value_offset, int value_length)
    {
        return NetworkBuffer.copyRightAlignedFromCollection(buffer, 8, value_offset, value_length);
    }

    private static byte[] padded8FromArray(byte[] data, int data_offset, int value_length)
    {
        return NetworkBuffer.copyRightAlignedFromArray(data, 8, data_offset, value_length);
    }

    /**
     * Stream variant with an 8-byte target, used by every stream width from 32 to 64.
     */
    private static byte[] padded8FromStream(ByteInputStream stream, int value_length)
    {
        return NetworkBuffer.readRightAlignedFromStream(stream, 8, value_length);
    }

    /**
     * Builds a target_length array whose last value_length slots hold buffer bytes from
     * value_offset onward; the leading slots stay zero. value_length must not exceed
     * target_length, or the first write index becomes negative.
     */
    private static byte[] copyRightAlignedFromCollection(ByteCollection buffer, int target_length, int value_offset, int value_length)
    {
        byte[] target;

        target = new byte[target_length];

        for (int i = 0; i < target_length; i++)
            target[i] = 0;

        // Slot target_length - value_length + i receives source byte value_offset + i. For target
        // 8, length 5 and offset 20, slots 3 to 7 receive bytes 20 to 24.
        for (int i = 0; i < value_length; i++)
            target[target_length - value_length + i] = buffer.get(value_offset + i);

        return target;
    }

    private static byte[] copyRightAlignedFromArray(byte[] data, int target_length, int data_offset, int value_length)
    {
        byte[] target;

        target = new byte[target_length];

        for (int i = 0; i < target_length; i++)
            target[i] = 0;

        for (int i = 0; i < value_length; i++)
            target[target_length - value_length + i] = data[data_offset + i];

        return target;
    }

    /**
     * Fills only the tail of a zero-filled array, using one stream read. Any read count other than
     * value_length, whether short or negative, ends in an exception.
     */
    private static byte[] readRightAlignedFromStream(ByteInputStream stream, int target_length, int value_length)
    {
        try
        {
            byte[] target;

            target = new byte[target_length];

            for (int i = 0; i < target_length; i++)
                target[i] = 0;

            // Only one read call is made, so the stream must deliver all value_length bytes at
            // once. A stream that returns fewer bytes, even before its end, still triggers the
            // exception.
            if (stream.read(target, target_length - value_length, value_length) != value_length)
                throw new Exception("Cannot read value beyond end of stream.");

            return target;
        }
        catch (Throwable e)
        {
            // Every Throwable, including the one thrown just above and anything from stream.read,
            // is rethrown unchanged through sneakyThrow. The caller therefore sees the original
            // type, even though this method declares no checked exceptions.
            throw NetworkBuffer.sneakyThrow(e);
        }
    }

    /**
     * Sets offset_next to value_offset + value_length before taking the range, so the holder has
     * already advanced if getRange throws. The length comes first in the parameter list because
     * the opaque readers pass a just-decoded length there.
     */
    public static byte[] readBuffer(int value_length, ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + value_length);
        return buffer.getRange(value_offset, value_length);
    }

    /**
     * Takes the same range as the holder form but reports no next offset.
     */
    public static byte[] readBuffer(int value_length, ByteCollection buffer, int value_offset)
    {
        return buffer.getRange(value_offset, value_length);
    }

    /**
     * Holderless overloads like this one create a local IntegerHolder, call the holder form and
     * return only the value, so the caller never learns the next offset. Use the holder form to
     * keep reading fields that follow.
     */
    public static int readBuffer16(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readBuffer16(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    /**
     * Advances offset_next by the field width, 2 here and 1 to 8 for the siblings, and then
     * decodes. The advance is fixed and does not depend on the decoded value.
     */
    public static int readBuffer16(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 2);
        return NetworkBuffer.fromBuffer16(buffer, value_offset);
    }

    public static int readBuffer24(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readBuffer24(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static int readBuffer24(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 3);
        return NetworkBuffer.fromBuffer24(buffer, value_offset);
    }

    public static long readBuffer32(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 4);
        return NetworkBuffer.fromBuffer32(buffer, value_offset);
    }

    public static long readBuffer32(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readBuffer32(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readBuffer40(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 5);
        return NetworkBuffer.fromBuffer40(buffer, value_offset);
    }

    public static long readBuffer40(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readBuffer40(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readBuffer48(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readBuffer48(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readBuffer48(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 6);
        return NetworkBuffer.fromBuffer48(buffer, value_offset);
    }

    public static long readBuffer56(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 7);
        return NetworkBuffer.fromBuffer56(buffer, value_offset);
    }

    public static long readBuffer56(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readBuffer56(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readBuffer64(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 8);
        return NetworkBuffer.fromBuffer64(buffer, value_offset);
    }

    public static long readBuffer64(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readBuffer64(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static int readBuffer8(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readBuffer8(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    /**
     * One-byte field: offset_next moves to value_offset + 1 and the byte is returned masked to 0
     * to 255.
     */
    public static int readBuffer8(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(value_offset + 1);
        return NetworkBuffer.fromBuffer8(buffer, value_offset);
    }

    public static byte[] readBufferOpaque16(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readBufferOpaque16(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    /**
     * Reads a 2-byte length prefix, then that many bytes. Java evaluates arguments left to right,
     * so readBuffer16 has moved offset_next past the prefix before offset_next.getValue() is
     * taken. With value_offset 4 and a prefix decoding to 3, the body is bytes 6 to 8 and
     * offset_next ends at 9. A prefix of zero asks getRange for zero bytes and leaves offset_next
     * at 6.
     */
    public static byte[] readBufferOpaque16(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        return NetworkBuffer.readBuffer(NetworkBuffer.readBuffer16(buffer, value_offset, offset_next), buffer, offset_next.getValue(), offset_next);
    }

    public static byte[] readBufferOpaque24(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readBufferOpaque24(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    /**
     * Same chaining with a 3-byte prefix: with value_offset 0, the body starts at offset 3.
     */
    public static byte[] readBufferOpaque24(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        return NetworkBuffer.readBuffer(NetworkBuffer.readBuffer24(buffer, value_offset, offset_next), buffer, offset_next.getValue(), offset_next);
    }

    public static byte[] readBufferOpaque32(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        // The 4-byte prefix is decoded as a long and then cast to int, which keeps only its low 32
        // bits. A decoded value from 2147483648 to 4294967295 becomes a negative length for
        // readBuffer.
        return NetworkBuffer.readBuffer((int) NetworkBuffer.readBuffer32(buffer, value_offset, offset_next), buffer, offset_next.getValue(), offset_next);
    }

    public static byte[] readBufferOpaque32(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readBufferOpaque32(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static byte[] readBufferOpaque8(ByteCollection buffer, int value_offset, IntegerHolder offset_next)
    {
        // The one-byte prefix is 0 to 255 after masking, so the body is at most 255 bytes and
        // starts at value_offset + 1.
        return NetworkBuffer.readBuffer(NetworkBuffer.readBuffer8(buffer, value_offset, offset_next), buffer, offset_next.getValue(), offset_next);
    }

    public static byte[] readBufferOpaque8(ByteCollection buffer, int value_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readBufferOpaque8(buffer, value_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    /**
     * Returns value_length bytes from data_offset through BitAssistant.subArray, without moving
     * any offset.
     */
    public static byte[] readData(int value_length, byte[] data, int data_offset)
    {
        return BitAssistant.subArray(data, data_offset, value_length);
    }

    /**
     * Array counterpart of readBuffer: the holder is set to data_offset + value_length before the
     * bytes are taken.
     */
    public static byte[] readData(int value_length, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + value_length);
        return BitAssistant.subArray(data, data_offset, value_length);
    }

    /**
     * Array reads mirror the buffer reads: each sets offset_next to data_offset plus its width,
     * then decodes through the matching fromData method.
     */
    public static int readData16(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 2);
        return NetworkBuffer.fromData16(data, data_offset);
    }

    public static int readData16(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readData16(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static int readData24(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 3);
        return NetworkBuffer.fromData24(data, data_offset);
    }

    public static int readData24(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readData24(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readData32(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 4);
        return NetworkBuffer.fromData32(data, data_offset);
    }

    public static long readData32(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readData32(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readData40(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 5);
        return NetworkBuffer.fromData40(data, data_offset);
    }

    public static long readData40(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readData40(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readData48(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readData48(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readData48(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 6);
        return NetworkBuffer.fromData48(data, data_offset);
    }

    public static long readData56(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readData56(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static long readData56(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 7);
        return NetworkBuffer.fromData56(data, data_offset);
    }

    /**
     * Advances offset_next by 8 and decodes the eight bytes in place through fromData64.
     */
    public static long readData64(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 8);
        return NetworkBuffer.fromData64(data, data_offset);
    }

    public static long readData64(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        long value = NetworkBuffer.readData64(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static int readData8(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        int value = NetworkBuffer.readData8(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static int readData8(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        offset_next.setValue(data_offset + 1);
        return NetworkBuffer.fromData8(data, data_offset);
    }

    public static byte[] readDataOpaque16(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // Prefix, then body, chained through offset_next as in readBufferOpaque16: the body is
        // taken from data_offset + 2 for the decoded length, and offset_next ends just past it.
        return NetworkBuffer.readData(NetworkBuffer.readData16(data, data_offset, offset_next), data, offset_next.getValue(), offset_next);
    }

    public static byte[] readDataOpaque16(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readDataOpaque16(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static byte[] readDataOpaque24(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readDataOpaque24(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static byte[] readDataOpaque24(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        return NetworkBuffer.readData(NetworkBuffer.readData24(data, data_offset, offset_next), data, offset_next.getValue(), offset_next);
    }

    public static byte[] readDataOpaque32(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readDataOpaque32(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static byte[] readDataOpaque32(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // As in readBufferOpaque32, the int cast keeps only the low 32 bits of the decoded prefix
        // before it is used as a length.
        return NetworkBuffer.readData((int) NetworkBuffer.readData32(data, data_offset, offset_next), data, offset_next.getValue(), offset_next);
    }

    public static byte[] readDataOpaque8(byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        byte[] value = NetworkBuffer.readDataOpaque8(data, data_offset, v);
        int offset_next = v.getValue();
        return value;
    }

    public static byte[] readDataOpaque8(byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // With data_offset 7 and a prefix byte of 2, the body is bytes 8 and 9 and offset_next
        // ends at 10.
        return NetworkBuffer.readData(NetworkBuffer.readData8(data, data_offset, offset_next), data, offset_next.getValue(), offset_next);
    }

    /**
     * Reads up to value_length bytes and returns only what arrived. Unlike the fixed-width stream
     * reads, a short stream yields a shorter array instead of an exception. A value_length of 0
     * skips the loop and returns a zero-length array; a negative value_length makes the first
     * allocation size negative.
     */
    public static byte[] readStream(int value_length, ByteInputStream stream)
    {
        byte[] value;
        int value_length_read;

        // The first array is capped at STREAM_READ_CHUNK, 8192 bytes, so a large declared length
        // costs memory only as data actually arrives.
        value = new byte[Math.min(value_length, STREAM_READ_CHUNK)];
        value_length_read = 0;
        while (value_length_read < value_length)
        {
            if (value_length_read == value.length)
                value = Arrays.copyOf(value, (int) Math.min((long) value_length, 2L * value.length));

            // Each read asks only for the rest of the current array, not for the rest of
            // value_length.
            int requested = value.length - value_length_read;
            int n = stream.read(value, value_length_read, requested);
            // A read returning zero or a negative count ends the loop, keeping whatever has been
            // collected so far.
            if (n <= 0)
                break;

            value_length_read += n;
            // A read that fills less than requested also ends the loop, so the stream is read
            // again only after it has filled the whole current array. If the first request of 8192
            // returns 5000, the result is those 5000 bytes.
            if (n < requested)
                break;
        }
        // Trims to the bytes actually read whenever the loop stopped early. After a complete read,
        // value.length, value_length_read and value_length are all equal and the array is returned
        // without a copy, as in the 20000-byte example above.
        if (value_length_read != value.length || value_length_read != value_length)
            value = BitAssistant.subArray(value, 0, value_length_read);

        return value;
    }

    /**
     * The fixed-width readStream methods pass straight through to the fromStream methods; a stream
     * needs no offset holder because each read consumes its bytes.
     */
    public static int readStream16(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream16(stream);
    }

    public static int readStream24(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream24(stream);
    }

    public static long readStream32(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream32(stream);
    }

    public static long readStream40(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream40(stream);
    }

    public static long readStream48(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream48(stream);
    }

    public static long readStream56(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream56(stream);
    }

    public static long readStream64(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream64(stream);
    }

    public static int readStream8(ByteInputStream stream)
    {
        return NetworkBuffer.fromStream8(stream);
    }

    /**
     * Reads a 2-byte length and then up to that many bytes with readStream. A negative length
     * yields null and no body is read.
     */
    public static byte[] readStreamOpaque16(ByteInputStream stream)
    {
        int length;
        length = NetworkBuffer.readStream16(stream);
        return (length < 0) ? null : NetworkBuffer.readStream(length, stream);
    }

    public static byte[] readStreamOpaque24(ByteInputStream stream)
    {
        int length;
        length = NetworkBuffer.readStream24(stream);
        return (length < 0) ? null : NetworkBuffer.readStream(length, stream);
    }

    /**
     * The decoded 4-byte length is cast to int, so a value from 2147483648 to 4294967295 turns
     * negative and the method returns null.
     */
    public static byte[] readStreamOpaque32(ByteInputStream stream)
    {
        int length;
        length = (int) NetworkBuffer.readStream32(stream);
        return (length < 0) ? null : NetworkBuffer.readStream(length, stream);
    }

    public static byte[] readStreamOpaque8(ByteInputStream stream)
    {
        int length;
        length = NetworkBuffer.readStream8(stream);
        // The length comes from the unmasked single-byte read, so a negative result there returns
        // null without consuming a body.
        return (length < 0) ? null : NetworkBuffer.readStream(length, stream);
    }

    /**
     * toBytes16 through toBytes64 produce the field bytes that all the write methods emit. Widths
     * without a matching primitive take a full 4- or 8-byte encoding from BitAssistant and drop
     * its leading bytes.
     */
    public static byte[] toBytes16(int value)
    {
        return BitAssistant.getShortBytesFromIntegerNetwork(value);
    }

    public static byte[] toBytes24(int value)
    {
        // Takes the 4-byte encoding from index 1, leaving three bytes, the width that the 24-bit
        // readers consume.
        return BitAssistant.subArray(BitAssistant.getIntegerBytesNetwork(value), 1);
    }

    /**
     * Encodes the long as a four-byte field through BitAssistant.getIntegerBytesFromLongNetwork;
     * the 32-bit readers return such a field as a long.
     */
    public static byte[] toBytes32(long value)
    {
        return BitAssistant.getIntegerBytesFromLongNetwork(value);
    }

    public static byte[] toBytes40(long value)
    {
        // Takes the 8-byte encoding from index 3, leaving five bytes; the 48-bit form starts at
        // index 2 and the 56-bit form at index 1.
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 3);
    }

    public static byte[] toBytes48(long value)
    {
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 2);
    }

    public static byte[] toBytes56(long value)
    {
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 1);
    }

    /**
     * Returns the full 8-byte encoding with nothing dropped.
     */
    public static byte[] toBytes64(long value)
    {
        return BitAssistant.getLongBytesNetwork(value);
    }

    public static byte[] toBytes8(int value)
    {
        // The cast keeps the low eight bits, so 300 becomes 44, and -1 becomes the byte that
        // fromData8 reads back as 255.
        return new byte[] { (byte) value };
    }

    public static void writeBuffer(byte[] value, ByteCollection buffer)
    {
        // Buffer writes take no offset: each adds its bytes to buffer through addRange, so
        // successive calls lay fields out in call order.
        buffer.addRange(value);
    }

    public static void writeBuffer16(int value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes16(value), buffer);
    }

    public static void writeBuffer24(int value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes24(value), buffer);
    }

    public static void writeBuffer32(long value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes32(value), buffer);
    }

    public static void writeBuffer40(long value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes40(value), buffer);
    }

    public static void writeBuffer48(long value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes48(value), buffer);
    }

    public static void writeBuffer56(long value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes56(value), buffer);
    }

    public static void writeBuffer64(long value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes64(value), buffer);
    }

    public static void writeBuffer8(int value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer(NetworkBuffer.toBytes8(value), buffer);
    }

    public static void writeBufferOpaque16(byte[] value, ByteCollection buffer)
    {
        // Writes a 2-byte length prefix, then the bytes, in the order readBufferOpaque16 expects:
        // length first, body second.
        NetworkBuffer.writeBuffer16(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque24(byte[] value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer24(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque32(byte[] value, ByteCollection buffer)
    {
        // The int length widens to long for writeBuffer32; the 40- to 64-bit forms below widen it
        // the same way for wider prefixes.
        NetworkBuffer.writeBuffer32(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque40(byte[] value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer40(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque48(byte[] value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer48(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque56(byte[] value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer56(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque64(byte[] value, ByteCollection buffer)
    {
        NetworkBuffer.writeBuffer64(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    public static void writeBufferOpaque8(byte[] value, ByteCollection buffer)
    {
        // The prefix byte is the length cast to byte, so it equals the array length only for
        // arrays of up to 255 bytes; a 300-byte array gets a prefix of 44.
        NetworkBuffer.writeBuffer8(ArrayExtensions.getLength(value), buffer);
        NetworkBuffer.writeBuffer(value, buffer);
    }

    /**
     * Holderless form: the bytes are placed at data_offset and the next offset is not returned.
     */
    public static void writeData(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
        NetworkBuffer.writeData(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // Copies all of value into data at data_offset and then sets offset_next past it. data is
        // not resized here, so it must already have room for value after data_offset.
        BitAssistant.copy(value, 0, data, data_offset, ArrayExtensions.getLength(value));
        offset_next.setValue(data_offset + ArrayExtensions.getLength(value));
    }

    /**
     * Fixed-width array writes encode through toBytes and place the result with writeData, which
     * sets offset_next from the encoded length, 2 here.
     */
    public static void writeData16(int value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes16(value), data, data_offset, offset_next);
    }

    /**
     * Writes the two bytes at data_offset through the holder form and discards the next offset.
     */
    public static void writeData16(int value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData16(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData24(int value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData24(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData24(int value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes24(value), data, data_offset, offset_next);
    }

    public static void writeData32(long value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes32(value), data, data_offset, offset_next);
    }

    public static void writeData32(long value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData32(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData40(long value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes40(value), data, data_offset, offset_next);
    }

    public static void writeData40(long value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData40(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData48(long value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData48(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData48(long value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes48(value), data, data_offset, offset_next);
    }

    public static void writeData56(long value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData56(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData56(long value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes56(value), data, data_offset, offset_next);
    }

    public static void writeData64(long value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData64(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeData64(long value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes64(value), data, data_offset, offset_next);
    }

    public static void writeData8(int value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData(NetworkBuffer.toBytes8(value), data, data_offset, offset_next);
    }

    public static void writeData8(int value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeData8(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque16(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque16(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    /**
     * Writes the prefix at data_offset, then the body at the offset the prefix write left in
     * offset_next. The steps must run in this order because the second reads the holder the first
     * updates. With data_offset 10 and a 4-byte value, the prefix fills 10 and 11, the body 12 to
     * 15, and offset_next ends at 16.
     */
    public static void writeDataOpaque16(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData16(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque24(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque24(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque24(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData24(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque32(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // The length widens to long for writeData32, and the body follows the four prefix bytes at
        // the offset left in offset_next.
        NetworkBuffer.writeData32(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque32(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque32(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque40(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData40(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque40(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque40(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque48(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData48(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque48(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque48(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque56(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData56(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque56(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque56(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque64(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        NetworkBuffer.writeData64(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque64(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque64(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeDataOpaque8(byte[] value, byte[] data, int data_offset, IntegerHolder offset_next)
    {
        // With data_offset 0 and a 3-byte value, the prefix goes to index 0, the body to indexes 1
        // to 3, and offset_next ends at 4.
        NetworkBuffer.writeData8(ArrayExtensions.getLength(value), data, data_offset, offset_next);
        NetworkBuffer.writeData(value, data, offset_next.getValue(), offset_next);
    }

    public static void writeDataOpaque8(byte[] value, byte[] data, int data_offset)
    {
        var v = new IntegerHolder(0);
                NetworkBuffer.writeDataOpaque8(value, data, data_offset, v);
        int offset_next = v.getValue();
    }

    public static void writeStream(byte[] value, ByteOutputStream stream)
    {
        // Stream writes pass bytes to stream.writeBuffer in call order, so a prefix written just
        // before a body immediately precedes it on the stream.
        stream.writeBuffer(value);
    }

    public static void writeStream16(int value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes16(value), stream);
    }

    public static void writeStream24(int value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes24(value), stream);
    }

    public static void writeStream32(long value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes32(value), stream);
    }

    public static void writeStream40(long value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes40(value), stream);
    }

    public static void writeStream48(long value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes48(value), stream);
    }

    public static void writeStream56(long value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes56(value), stream);
    }

    public static void writeStream64(long value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes64(value), stream);
    }

    public static void writeStream8(int value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream(NetworkBuffer.toBytes8(value), stream);
    }

    public static void writeStreamOpaque16(byte[] value, ByteOutputStream stream)
    {
        // Writes the length, then the bytes, matching readStreamOpaque16, which reads the length
        // before the body.
        NetworkBuffer.writeStream16(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque24(byte[] value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream24(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque32(byte[] value, ByteOutputStream stream)
    {
        // The 4-byte prefix written here is what readStreamOpaque32 reads back, through its int
        // cast, before the body.
        NetworkBuffer.writeStream32(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque40(byte[] value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream40(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque48(byte[] value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream48(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque56(byte[] value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream56(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque64(byte[] value, ByteOutputStream stream)
    {
        NetworkBuffer.writeStream64(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    public static void writeStreamOpaque8(byte[] value, ByteOutputStream stream)
    {
        // readStreamOpaque8 reads this single-byte prefix back; it equals the array length only
        // for arrays of up to 255 bytes.
        NetworkBuffer.writeStream8(ArrayExtensions.getLength(value), stream);
        NetworkBuffer.writeStream(value, stream);
    }

    // Rethrows the original exception unwrapped, even if it is checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so no check happens and the original Throwable
        // propagates as is. The RuntimeException return type only lets callers write throw, so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
