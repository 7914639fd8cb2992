package com.appdynamics.voltron.utils.overrides;

import com.google.inject.ImplementedBy;

/**
 * An interface that can perform overriding for a given object.
 */
@ImplementedBy(DefaultOverrider.class)
public interface Overrider {
    /**
     * Changes the target's fields in place; a null target throws.
     */
    void override(Object target);
}
