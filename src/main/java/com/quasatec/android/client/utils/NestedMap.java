/*
 * Thread-safe two-level map: every method locks the instance, and inner maps are created on the
 * first put and dropped once empty. The bulk readers return copies, so callers can iterate without
 * holding the lock.
 */
package com.quasatec.android.client.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Values stored under two string keys.
 */
public class NestedMap<T> {

    private final Map<String, Map<String, T>> map = new HashMap<>();

    public synchronized T get(String key1, String key2) {
        Map<String, T> nested = map.get(key1);
        // Returns null both when nothing is stored and when null itself was stored.
        return nested == null ? null : nested.get(key2);
    }

    public synchronized void put(String key1, String key2, T value) {
        Map<String, T> nested = map.get(key1);
        if (nested == null) {
            nested = new HashMap<>();
            map.put(key1, nested);
        }
        nested.put(key2, value);
    }

    public synchronized void remove(String key1, String key2) {
        Map<String, T> nested = map.get(key1);
        if (nested != null) {
            nested.remove(key2);
            // Stops empty inner maps from piling up under keys that are no longer used.
            if (nested.isEmpty()) {
                map.remove(key1);
            }
        }
    }

    /** A copy of the values under key1; empty when there are none. */
    public synchronized Map<String, T> getNested(String key1) {
        Map<String, T> nested = map.get(key1);
        return nested == null ? new HashMap<String, T>() : new HashMap<>(nested);
    }

    /** A copy of all values under all keys. */
    public synchronized Collection<T> values() {
        Collection<T> all = new ArrayList<>();
        for (Map<String, T> nested : map.values()) {
            // Values are gathered in no particular order, since both levels are HashMaps.
            all.addAll(nested.values());
        }
        return all;
    }
}
