package com.appdynamics.voltron.utils.overrides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use {@link com.appdynamics.voltron.utils.overrides.SystemPropertyFieldOverrider} to override fields with a specified system property.
 * If multiple system property exist, first non-empty overriding value will be applied.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface OverrideBySystemProperty {
    /**
     * Specifies list of system properties to be used for overriding according to their priority.
     * This system property should contains the raw value
     * (we assume it is possessing all of the qualities of originalValue like type, range and etc)
     */
    String[] value();
}
