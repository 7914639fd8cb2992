package com.appdynamics.voltron.utils.overrides;

import java.lang.reflect.Field;

/**
 * An overrider that is applied after all the others have been called. 
 */
public class BlankFieldOverrider implements FieldOverrider {

    @Override
    public String getDataFor(Field field, Object originalValue, String prevOverride, Object target) {
        OverrideIfBlank annotation = field.getAnnotation(OverrideIfBlank.class);
        if (annotation != null) {
            // Both field has not already been overridden AND original value is blank, then use this override
            if (valueShouldBeOverridden(prevOverride) && valueShouldBeOverridden(originalValue)) {
                return annotation.value();
            }
        }
        return prevOverride;
    }

    /**
     * Non-String values such as 0 or false are never treated as blank.
     */
    private boolean valueShouldBeOverridden(Object value) {
        return (value == null) || (value instanceof String && ((String)value).isEmpty());
    }
    
}
