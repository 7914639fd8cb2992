package com.appdynamics.voltron.utils;

import java.util.Map;

public class MapUtils {

    /**
     * if no mapping exists in <code>map</code> for <code>key</code>, return <code>defaultValue</code>.
     * if mapping exists for <code>key</code>, return mapped value.
     * 
     * @param map
     * @param key
     * @param defaultValue
     * @return value of <code>key</code> in <code>map</code>, otherwise <code>defaultValue</code>
     */
    public static <K, V> V safeGetFromMap(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        // A key mapped to null is treated like an absent key, so defaultValue is returned in both
        // cases.
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    private MapUtils() {
    }
}
