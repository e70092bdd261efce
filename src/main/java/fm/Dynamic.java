/*
 * Keeps a lazily created string-keyed map beside an object's typed fields, plus a dirty flag, all
 * accessed under the object's own lock.
 */
package fm;

import java.util.HashMap;

/**
 * Base for objects that carry a bag of named values beside their typed members. The bag is
 * created on first use and may be shared with other objects through setDynamicProperties.
 */
public class Dynamic
{
    /**
     * Null until first read; getDynamicProperties fills it, so every accessor below works on a
     * map.
     */
    private HashMap<String, Object> dynamicProperties;
    private boolean isDirty;

    public synchronized HashMap<String, Object> getDynamicProperties()
    {
        if (dynamicProperties == null)
        {
            dynamicProperties = new HashMap<String, Object>();
        }
        return dynamicProperties;
    }

    /**
     * Replacing the map drops the old entries from this object's view; null makes the next read
     * start a new empty map.
     */
    public synchronized void setDynamicProperties(HashMap<String, Object> dynamicProperties)
    {
        this.dynamicProperties = dynamicProperties;
    }

    public synchronized Object getDynamicValue(String key)
    {
        return getDynamicProperties().get(key);
    }

    public synchronized void setDynamicValue(String key, Object value)
    {
        getDynamicProperties().put(key, value);
    }

    /**
     * Returns whether a value was set under the key.
     */
    public synchronized boolean unsetDynamicValue(String key)
    {
        // The key check is needed because remove alone cannot tell an absent key from one mapped
        // to null.
        HashMap<String, Object> properties = getDynamicProperties();
        boolean present = properties.containsKey(key);
        properties.remove(key);
        return present;
    }

    /**
     * Marks the object as changed since it was last written out.
     */
    public synchronized void setIsDirty(boolean isDirty)
    {
        this.isDirty = isDirty;
    }
}
