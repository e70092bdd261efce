/*
 * Formats a long in decimal through Long.toString.
 */
package fm;

public class LongExtensions
{
    public static String toString(long value)
    {
        return Long.toString(value);
    }
}
