package com.appdynamics.voltron.utils.truefalse;

/**
 * This is a cache of whether an object is "trueish" or "falseish"
 */
public interface TrueFalseCache<T> {

    /**
     * The default is returned only when the checker gives no answer.
     */
    boolean check(T obj, Checker<T> checker, boolean defaultIfNotKnown);
}
