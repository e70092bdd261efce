/*
 * A LinkedHashMap that evicts its eldest entry once it holds more than 100. With accessOrder true
 * the eldest is the least recently accessed entry, otherwise the earliest inserted.
 */
package com.solberix.cc.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

final class BoundedLinkedHashMap extends LinkedHashMap {
    private static final long serialVersionUID = 1L;

    BoundedLinkedHashMap(int initialCapacity, float loadFactor,
                                boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    // Keeps at most 100 entries, dropping the eldest one beyond that.
    @Override
    protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
        // Checked after each insertion, so the 101st put removes one entry and the size stays at
        // 100.
        return size() > 100;
    }
}
