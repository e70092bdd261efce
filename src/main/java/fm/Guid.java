/*
 * Wraps java.util.UUID to give an identifier that parses strictly, prints through UUID.toString
 * and converts to 16 bytes.
 */
package fm;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A 128-bit globally unique identifier, compared by value; its text is the lower-case 8-4-4-4-12
 * form.
 */
public class Guid
{
    /**
     * Both halves are zero, so its text is eight, four, four, four and twelve zeros.
     */
    public static final Guid empty = new Guid(new UUID(0, 0));

    private final UUID uuid;

    private Guid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Parses the 8-4-4-4-12 form; throws IllegalArgumentException if the text is not one.
     */
    public Guid(String s)
    {
        // The pattern fixes each group's digit count and accepts either letter case; a null string
        // throws NullPointerException here.
        if (!s.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
        {
            throw new IllegalArgumentException("Guid should contain 32 digits with 4 dashes (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx).");
        }
        this.uuid = UUID.fromString(s);
    }

    public static Guid newGuid()
    {
        return new Guid(UUID.randomUUID());
    }

    public byte[] toByteArray()
    {
        // Big-endian, most significant half first: 00112233-4455-6677-8899-aabbccddeeff gives the
        // bytes 00 11 22 through ff in text order.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public String toString()
    {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Guid && ((Guid)o).uuid.equals(uuid);
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }
}
