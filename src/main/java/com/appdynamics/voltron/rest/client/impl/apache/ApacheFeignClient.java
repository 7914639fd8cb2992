/*
 * Guice binding qualifier that keeps this module's HTTP client bindings apart from same-typed
 * bindings elsewhere in the injector.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@interface ApacheFeignClient {
}
