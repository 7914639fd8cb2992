package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binding to indicate to Voltron whether to validate the entire chain of SSL certificates
 * or just check for presence and expiration.
 *
 * A boolean.  True enforces standard chain of trust validation.  False enforces that certificates
 * exist at the URL and those at the URL are not expired.  It validates the chain of trust as well.
 */
@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FullChainValidation {
}
