/*
 * Wraps a Charset; only the shared UTF-8 instance exists, since the constructor is private.
 */
package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A character encoding.
 */
public class Encoding
{
    private static final Encoding utf8 = new Encoding(StandardCharsets.UTF_8);

    private final Charset charset;

    private Encoding(Charset charset)
    {
        this.charset = charset;
    }

    public static Encoding getUTF8()
    {
        return utf8;
    }

    public byte[] getBytes(String s)
    {
        return s.getBytes(charset);
    }

    /**
     * Decodes length bytes from offset; for example offset 2 and length 3 reads bytes 2, 3 and 4.
     */
    public String getString(byte[] bytes, int offset, int length)
    {
        return new String(bytes, offset, length, charset);
    }
}
