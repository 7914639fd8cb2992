/*
 * Package-private Guice binding annotation keying the executor, URI set, period, hash function and
 * deserializers UriConfigProvider injects.
 */
package com.appdynamics.voltron.configuration.providers;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@interface UriConfig {}
