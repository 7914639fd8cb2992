package com.appdynamics.voltron.utils.truefalse;

import com.google.common.base.Optional;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class asks a {@link Checker} whether an instance of T
 * should be a trueish/falseish value.
 * 
 * We cache each determination to save future work.
 */
public class DefaultTrueFalseCache<T> implements TrueFalseCache<T> {
    
    /**
     * Keys rely on equals and hashCode. ConcurrentHashMap rejects null keys, so a null obj throws
     * NullPointerException.
     */
    private final ConcurrentMap<T, Boolean> cache = new ConcurrentHashMap<T, Boolean>();

    /**
     * Determines if a given object is truthy/falsey or not.
     * <p/>
     * A cached answer is returned if there is one; otherwise the checker is asked, and a known
     * answer is cached.
     *
     * @param obj
     * @param checker
     * @param defaultIfNotKnown returned when the checker cannot decide
     */
    @Override
    public boolean check(T obj, Checker<T> checker, boolean defaultIfNotKnown) {
        Boolean truthiness = cache.get(obj);
        if (truthiness != null) {
            return truthiness;
        }
        // Two threads may both run the checker for a new key; the last put wins.
        Optional<Boolean> result = checker.runCheck(obj);
        if (result.isPresent()) {
            truthiness = result.get();
            cache.put(obj, truthiness);
            return truthiness;
        }
        // We couldn't figure out anything about that object
        return defaultIfNotKnown;
    }
}
