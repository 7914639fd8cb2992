/*
 * Public Guice binding qualifier, kept at runtime and allowed on fields, parameters and methods,
 * usable outside this package.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface TrustStorePath {

}
