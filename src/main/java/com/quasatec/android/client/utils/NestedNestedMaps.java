/*
 * Three-level map synchronized on the instance: the first two string keys select an inner map
 * through NestedMap, and the third key finds the value inside that map.
 */
package com.quasatec.android.client.utils;

import java.util.HashMap;
import java.util.Map;

public class NestedNestedMaps<Key, Value> extends NestedMap<Map<Key, Value>>  {

    public synchronized Value get(String key1, String key2, Key key3) {

        final Map<Key, Value> innerMap = get(key1, key2);

        if (innerMap == null) {
            return null;
        }

        return innerMap.get(key3);
    }

    public synchronized void put(String key1, String key2, Key key3, Value value) {

        Map<Key, Value> innerMap = get(key1, key2);

        if (innerMap == null) {

            // Inner maps are created on the first put, so a get with unknown outer keys returns
            // null instead of finding an empty map.
            innerMap = new HashMap<Key, Value>();
            put(key1, key2, innerMap);
        }

        innerMap.put(key3, value);
    }

    public synchronized Value remove(String key1, String key2, Key key3) {

        Map<Key, Value> innerMap = get(key1, key2);

        if (innerMap == null) {

            return null;
        }

        Value removedValue = innerMap.remove(key3);

        // Dropping an emptied inner map returns get on the two keys to null, the same state as
        // before the first put.
        if (innerMap.isEmpty()) {

            remove(key1, key2);
        }

        return removedValue;
    }
}
