package com.appdynamics.voltron.utils;

import com.google.common.base.Function;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrentMapUtils {
    /**
     * Retrieves a value from a {@link java.util.concurrent.ConcurrentMap} for the specified key.
     * If no value exists for this key, it constructs a new value using the provide valueFactory,
     * inserts this value into this key's position in the <code>map</code>, and returns this value.
     * If a value already exist for key, then this value will be returned, and the new value will be
     * garbage collected.  Instances for which this contract is used within the internal state of a
     * flyweight must implement {@code equals} and {@code hashCode} value-wise, by properties of
     * that instance.
     * 
     * @param key
     * @param map
     * @param valueFactory
     * @return value in {@code map} for specified {@code key}
     */
    public static <K, V> V getOrPutNew(K key, ConcurrentMap<K, V> map,
            Function<K, V> valueFactory) {
        // Fast path: a value already present is returned without calling the factory.
        V found = map.get(key);

        if (found == null) // don't lock, ok to construct a non-needed copy
        {
            // not yet in internal map, add it to the map
            found = valueFactory.apply(key);
            // Under contention several threads may each build a value, but putIfAbsent keeps
            // exactly one. Every caller then returns that same instance, so the factory must
            // tolerate extra calls whose results are discarded.
            V oldValue = map.putIfAbsent(key, found);

            // If there was no existing value, use the supplied one.
            // Otherwise, use the one that won the insert race.
            if (oldValue != null) {
                found = oldValue;
            }
        }
        return found;
    }

    private ConcurrentMapUtils() {
    } // do not instantiate
}
