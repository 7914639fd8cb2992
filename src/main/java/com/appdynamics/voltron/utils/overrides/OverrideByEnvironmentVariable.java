package com.appdynamics.voltron.utils.overrides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use {@link com.appdynamics.voltron.utils.overrides.EnvironmentVariableFieldOverrider} to override fields with specified variables.
 * If multiple environment variables exist, first non-empty overriding value will be applied.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface OverrideByEnvironmentVariable {
    /**
     * Specifies list of environment variables to be used for overriding according to their priority.
     * This environment variable variable should contain the raw value
     * (we assume it is possessing all of the qualities of originalValue like type, range and etc)
     */
    String[] value();
}
