/*
 * Reads a byte array as an InputStream, starting from its first byte.
 */
package fm;

import java.io.ByteArrayInputStream;

/**
 * Reads from a byte array; read gives -1 at the end.
 */
public class ByteInputStream extends ByteArrayInputStream
{
    public ByteInputStream(byte[] bytes)
    {
        super(bytes);
    }
}
