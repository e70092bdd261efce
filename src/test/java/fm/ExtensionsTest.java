/*
 * Checks the fm string, date, Base64 and hex, byte-array and map helpers with small fixed inputs
 * whose expected outputs are worked out below, including the exceptions they throw on bad input.
 */
package fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

public class ExtensionsTest
{
    @Test
    public void stringsFollowDotNetSemantics()
    {
        // substring takes a start and a length: start 1 and length 3 of "[a,b]" give "a,b".
        assertEquals("a,b", StringExtensions.substring("[a,b]", 1, 3));
        // Splitting on either separator keeps empty pieces, so the leading ':', the '::' pair and
        // the trailing ';' each add an empty string, five pieces in all.
        assertArrayEquals(new String[] { "", "1", "", "2", "" }, StringExtensions.split(":1::2;", new char[] { ':', ';' }));
        // Argument text is not re-scanned, so the "{1}" passed in stays literal, and a null
        // argument formats as empty.
        assertEquals("x=1 y={1} z=", StringExtensions.format("x={0} y={1} z={2}", 1, "{1}", null));
        assertEquals("a-b", StringExtensions.format("{0}-{1}", new String[] { "a", "b" }));
        assertEquals("ab", StringExtensions.concat("a", null, "b"));
        assertEquals("ab", StringExtensions.trimEnd("ab\n\n", new char[] { '\n' }));
        assertNull(StringExtensions.toLower(null));
        try
        {
            // Referring to index 1 with only one argument throws IllegalArgumentException.
            StringExtensions.format("{1}", "only one");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void ticksAreDotNetTicks()
    {
        // Ticks count 100 ns units from year 1, reaching 621355968000000000 at the Unix epoch; one
        // day adds 864000000000, and 15 s adds 150000000.
        assertEquals(621355968000000000L, DateExtensions.getTicks(DateExtensions.createDate(1970, 1, 1, 0, 0, 0)));
        assertEquals(621355968000000000L + 864000000000L + 15 * 10000000L, DateExtensions.getTicks(DateExtensions.addSeconds(DateExtensions.createDate(1970, 1, 2, 0, 0, 0), 15)));
        // 15000000 ticks at 10000 per millisecond is 1500 ms.
        assertEquals(1500.0, new TimeSpan(15000000L).getTotalMilliseconds(), 0);
    }

    @Test
    public void base64AndHex()
    {
        byte[] bytes = { (byte)0xFB, (byte)0xFF, 0x00, 0x0A };
        // 0xFB 0xFF bring in both the '+' and '/' characters, and four bytes need two '=' pads.
        assertEquals("+/8ACg==", Convert.toBase64String(bytes));
        Holder<byte[]> decoded = new Holder<byte[]>(null);
        assertTrue(Crypto.tryBase64Decode(Crypto.base64Encode(bytes), decoded));
        assertArrayEquals(bytes, decoded.getValue());
        assertFalse(Crypto.tryBase64Decode("not base64!", decoded));
        // A failed decode leaves null in the holder and does not keep its earlier value.
        assertNull(decoded.getValue());
        assertEquals("fbff000a", BitAssistant.getHexString(bytes));
    }

    @Test
    public void bitAssistantCopiesAndConversions()
    {
        byte[] source = { 1, 2, 3, 4, 5 };
        byte[] destination = new byte[6];
        // Copies 3 bytes from source index 1 to destination index 2, so {2,3,4} lands at positions
        // 2 to 4.
        BitAssistant.copy(source, 1, destination, 2, 3);
        assertArrayEquals(new byte[] { 0, 0, 2, 3, 4, 0 }, destination);
        assertArrayEquals(new byte[] { 4, 5 }, BitAssistant.subArray(source, 3));
        try
        {
            // Three bytes from index 3 run past the 5-byte array, so this throws.
            BitAssistant.subArray(source, 3, 3);
            fail();
        }
        catch (IndexOutOfBoundsException expected)
        {
        }
        // Only the low 16 bits of 0x1FFFF are kept, giving FF FF, which reads back as 65535
        // unsigned or -1 as a short.
        byte[] ffff = BitAssistant.getShortBytesFromIntegerNetwork(0x1FFFF);
        assertEquals(0xFFFF, BitAssistant.toIntegerFromShortNetwork(ffff, 0));
        assertEquals(-1, BitAssistant.toShortNetwork(ffff, 0));
        // Keeps the low 32 bits of 0xAB12345678 in big-endian order, dropping the 0xAB byte.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, BitAssistant.getIntegerBytesFromLongNetwork(0xAB12345678L));
        // -2 as four bytes is FF FF FF FE, which reads back unsigned as 4294967294.
        assertEquals(0xFFFFFFFEL, BitAssistant.toLongFromIntegerNetwork(BitAssistant.getIntegerBytesNetwork(-2), 0));
        assertTrue(BitAssistant.sequencesAreEqual(source, 3, new byte[] { 9, 4, 5 }, 1, 2));
        // Sets 4 bytes from index 1 to 0xFF, which a Java byte shows as -1.
        BitAssistant.set(destination, 1, 4, 0xFF);
        assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, 0 }, destination);
    }

    @Test
    public void dictionaryAddThrowsOnDuplicateAndKeysAreASnapshot()
    {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        HashMapExtensions.add(map, "a", 1);
        HashMapExtensions.add(map, "b", 2);
        try
        {
            HashMapExtensions.add(map, "a", 3);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        // getKeys gives a separate collection, so removing from the map while looping over it is
        // allowed here.
        for (String key : HashMapExtensions.getKeys(map))
        {
            assertTrue(HashMapExtensions.remove(map, key));
        }
        assertFalse(HashMapExtensions.remove(map, "a"));
    }
}
