package com.appdynamics.voltron.utils.overrides;

import java.lang.reflect.Field;

/**
 * An interface to help configure overrides.
 */
public interface FieldOverrider {

    /**
     * Look for data for the specific field, given the current value.
     * 
     * @param field The field
     * @param originalValue The current value of the field
     * @param prevOverride The previous override value
     * @param target The object we are looking at
     * @return The override value.
     * 
     * We try and pass along the prevOverride value first. That way, overriders can reuse the
     * prevOverride value, and fall back gracefully.
     */
    String getDataFor(Field field, Object originalValue, String prevOverride, Object target);
}
