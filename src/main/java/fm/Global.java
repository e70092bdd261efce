/*
 * Casts without throwing; null input also gives null, as isInstance is false for null.
 */
package fm;

public class Global
{
    /**
     * Returns the object as the given type, or null if it is not of that type.
     */
    public static <T> T tryCast(Object o, Class<T> type)
    {
        return type.isInstance(o) ? type.cast(o) : null;
    }
}
