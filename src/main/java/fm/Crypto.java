/*
 * Base64 helpers built on the JDK's basic encoder and decoder, with a decode that reports failure
 * instead of throwing.
 */
package fm;

import java.util.Base64;

public class Crypto
{
    public static String base64Encode(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes standard Base64 into the holder; returns false (holder null) if the text is null or
     * not Base64.
     */
    public static boolean tryBase64Decode(String s, Holder<byte[]> bytes)
    {
        try
        {
            bytes.setValue(Base64.getDecoder().decode(s));
            return true;
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            // Malformed text and a null string both land here. The holder is cleared, so no old
            // value remains.
            bytes.setValue(null);
            return false;
        }
    }
}
