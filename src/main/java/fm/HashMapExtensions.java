/*
 * Static helpers that give HashMap a strict add, a count, copied key and value views, and removes
 * and lookups that report whether the key was there.
 */
package fm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class HashMapExtensions
{
    /**
     * Adds the entry; throws if the key is already present.
     */
    public static <K, V> void add(HashMap<K, V> map, K key, V value)
    {
        // Unlike put, a second add with the same key fails, even when the stored value is null.
        if (map.containsKey(key))
        {
            throw new IllegalArgumentException("An item with the same key has already been added.");
        }
        map.put(key, value);
    }

    public static int getCount(HashMap<?, ?> map)
    {
        return map.size();
    }

    /**
     * Returns the map itself, for indexing with get and put.
     */
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
    {
        return map;
    }

    /**
     * Returns a copy of the keys, so the map may change while the copy is walked.
     */
    public static <K, V> Set<K> getKeys(HashMap<K, V> map)
    {
        // LinkedHashSet keeps the map's iteration order in the copy.
        return new LinkedHashSet<K>(map.keySet());
    }

    /**
     * Returns a copy of the values.
     */
    public static <K, V> Collection<V> getValues(HashMap<K, V> map)
    {
        return new ArrayList<V>(map.values());
    }

    /**
     * Returns whether the key was present.
     */
    public static <K, V> boolean remove(HashMap<K, V> map, K key)
    {
        // Checked before removal, since remove returns null both for an absent key and for a key
        // mapped to null.
        boolean present = map.containsKey(key);
        map.remove(key);
        return present;
    }

    /**
     * Sets the holder to the key's value (null if absent) and returns whether the key was present.
     */
    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
    {
        // A key present with a null value returns true and a null holder, so the boolean, not the
        // value, tells whether the key exists. The holder is overwritten even on a miss.
        value.setValue(map.get(key));
        return map.containsKey(key);
    }
}
