/*
 * Array helpers that work on any element type, primitive ones included, through reflection.
 */
package fm;

import java.lang.reflect.Array;

public class ArrayExtensions
{
    /**
     * Returns the length of an array of any element type; null counts as empty.
     */
    public static int getLength(Object array)
    {
        return array == null ? 0 : Array.getLength(array);
    }
}
