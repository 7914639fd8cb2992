/*
 * Package-private Guice binding annotation, kept at runtime and usable on fields, parameters and
 * methods, that qualifies one binding key.
 */
package com.appdynamics.voltron.configuration;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@interface ConfigurationValidator {}
