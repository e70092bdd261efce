/*
 * Formats an int in decimal through Integer.toString.
 */
package fm;

public class IntegerExtensions
{
    public static String toString(int value)
    {
        return Integer.toString(value);
    }
}
