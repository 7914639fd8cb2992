/*
 * Qualifier for the base URL string that each per-interface module binds and RestClientProvider
 * injects.
 */
package com.appdynamics.voltron.rest.client;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@interface RestClientUrl {
}
