package com.appdynamics.voltron.utils.overrides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that a field should have an override if a particular environment variable is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OverrideByEnvironmentVariable {
    /**
     * Name of the environment variable; an empty name makes overriding throw
     * IllegalArgumentException.
     */
    String value();
}
