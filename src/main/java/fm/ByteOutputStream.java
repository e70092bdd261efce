/*
 * Collects bytes in memory; writeBuffer appends a whole array at once.
 */
package fm;

import java.io.ByteArrayOutputStream;

/**
 * Collects written bytes; toByteArray returns them.
 */
public class ByteOutputStream extends ByteArrayOutputStream
{
    public void writeBuffer(byte[] buffer)
    {
        write(buffer, 0, buffer.length);
    }
}
