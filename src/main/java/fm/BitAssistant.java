/*
 * Static helpers for reading and writing integers in byte arrays, making hex text, and copying,
 * comparing, filling and slicing byte ranges. Readers take an offset and throw
 * ArrayIndexOutOfBoundsException when the bytes run past the end of the array.
 */
package fm;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Byte array helpers. Multi-byte values are read and written big-endian (network order).
 */
public class BitAssistant
{
    public static int castInteger(byte value)
    {
        // Gives the unsigned value, so byte -1 becomes 255.
        return value & 0xFF;
    }

    /**
     * Copies count bytes from source at sourceOffset into destination at destinationOffset.
     */
    public static void copy(byte[] source, int sourceOffset, byte[] destination, int destinationOffset, int count)
    {
        System.arraycopy(source, sourceOffset, destination, destinationOffset, count);
    }

    public static String getHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // High nibble first, in lower-case digits: bytes 0x0A, 0xFF give "0aff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Returns the low 4 bytes of the value.
     */
    public static byte[] getIntegerBytesFromLongNetwork(long value)
    {
        return getIntegerBytesNetwork((int)value);
    }

    public static byte[] getIntegerBytesNetwork(int value)
    {
        // Most significant byte first: 0x01020304 gives 1, 2, 3, 4. Each cast keeps the low 8 bits
        // of the shifted value.
        return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
    }

    public static byte[] getLongBytesNetwork(long value)
    {
        byte[] bytes = new byte[8];
        // Fills from the last byte backward, shifting the next 8 bits down at each step.
        for (int i = 7; i >= 0; i--, value >>>= 8)
        {
            bytes[i] = (byte)value;
        }
        return bytes;
    }

    /**
     * Returns the low 2 bytes of the value.
     */
    public static byte[] getShortBytesFromIntegerNetwork(int value)
    {
        // Higher bits are dropped, so 0x12345 gives 0x23, 0x45.
        return new byte[] { (byte)(value >>> 8), (byte)value };
    }

    /**
     * Tells whether this platform stores multi-byte values little-endian.
     */
    public static boolean isLittleEndian()
    {
        // Reports the platform's native order, not the order these helpers use.
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    public static boolean sequencesAreEqual(byte[] a, byte[] b)
    {
        // Arrays.equals treats two nulls as equal and a single null as unequal.
        return Arrays.equals(a, b);
    }

    public static boolean sequencesAreEqual(byte[] a, int aOffset, byte[] b, int bOffset, int count)
    {
        // A count of 0 returns true.
        for (int i = 0; i < count; i++)
        {
            if (a[aOffset + i] != b[bOffset + i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets count bytes from offset to the value.
     */
    public static void set(byte[] bytes, int offset, int count, int value)
    {
        // Only the low 8 bits of value are stored in each byte.
        Arrays.fill(bytes, offset, offset + count, (byte)value);
    }

    public static byte[] subArray(byte[] bytes, int offset)
    {
        return subArray(bytes, offset, bytes.length - offset);
    }

    /**
     * Throws if the range reaches past the end of the array.
     */
    public static byte[] subArray(byte[] bytes, int offset, int count)
    {
        byte[] result = new byte[count];
        System.arraycopy(bytes, offset, result, 0, count);
        return result;
    }

    public static int toIntegerFromShortNetwork(byte[] bytes, int offset)
    {
        // The result is unsigned, from 0 to 65535: bytes 0xFF, 0xFE give 65534.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static int toIntegerNetwork(byte[] bytes, int offset)
    {
        // Narrows the unsigned read, so bytes FF FF FF FF give -1 here but 4294967295 from
        // toLongFromIntegerNetwork.
        return (int)toLongFromIntegerNetwork(bytes, offset);
    }

    /**
     * Reads 4 bytes as an unsigned value.
     */
    public static long toLongFromIntegerNetwork(byte[] bytes, int offset)
    {
        long value = 0;
        for (int i = 0; i < 4; i++)
        {
            // Each step shifts the earlier bytes up 8 bits and ors in the next byte, masked to
            // stay unsigned.
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static long toLongNetwork(byte[] bytes, int offset)
    {
        long value = 0;
        for (int i = 0; i < 8; i++)
        {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads 2 bytes as a signed value.
     */
    public static short toShortNetwork(byte[] bytes, int offset)
    {
        // The narrowing cast restores the sign, so 0xFF, 0xFE give -2.
        return (short)toIntegerFromShortNetwork(bytes, offset);
    }
}
