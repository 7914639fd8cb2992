package com.appdynamics.voltron.utils.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter, field or return value that may be null. Not a binding annotation.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
