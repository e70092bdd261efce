/*
 * Encodes bytes as standard padded Base64 without line breaks.
 */
package fm;

import java.util.Base64;

public class Convert
{
    public static String toBase64String(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
