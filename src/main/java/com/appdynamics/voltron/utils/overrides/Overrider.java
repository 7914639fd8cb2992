package com.appdynamics.voltron.utils.overrides;

/**
 * Implementations change the given object in place; nothing is returned.
 */
public interface Overrider {
    /**
     * Given an fully initialized object, apply overrides to it as specified by overrides configuration.
     *
     * @param object The object you want to override fields in
     */
    void override(Object object);
}
