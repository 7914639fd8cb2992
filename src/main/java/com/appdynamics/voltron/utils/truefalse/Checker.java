package com.appdynamics.voltron.utils.truefalse;

import com.google.common.base.Optional;

/**
 * A checker that is asked to check something about T. It can either:
 * <ul>
 * <li>return a true or false</li>
 * <li>decide that it cannot figure out the answer, and return an absent value</li>
 * </ul>
 */
public interface Checker<T> {

    /**
     * Do the check on the passed in object
     *
     * @param obj
     * @return true of false, or the absence of data
     */
    Optional<Boolean> runCheck(T obj);
}
