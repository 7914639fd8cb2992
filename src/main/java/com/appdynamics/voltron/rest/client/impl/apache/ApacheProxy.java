/*
 * Guice binding qualifier for the optional proxy host and proxy credentials derived from the
 * injected proxy configuration.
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
@interface ApacheProxy {
}
