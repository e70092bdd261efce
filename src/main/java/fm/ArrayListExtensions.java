/*
 * Static ArrayList helpers for adding ranges, building a list from an array, counting, and
 * removing by position.
 */
package fm;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayListExtensions
{
    public static <T> void addRange(ArrayList<T> list, Iterable<? extends T> items)
    {
        for (T item : items)
        {
            list.add(item);
        }
    }

    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        // Arrays.asList wraps the array, and addAll then copies its items into the list.
        list.addAll(Arrays.asList(items));
    }

    public static <T> ArrayList<T> createArray(T[] items)
    {
        return new ArrayList<T>(Arrays.asList(items));
    }

    public static int getCount(ArrayList<?> list)
    {
        return list.size();
    }

    /**
     * Returns the list itself, for indexing with get and set.
     */
    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    public static void removeAt(ArrayList<?> list, int index)
    {
        // An int index selects remove(int), so this removes by position, never by value.
        list.remove(index);
    }
}
