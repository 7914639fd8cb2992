/*
 * Runtime binding annotation for fields and parameters that qualifies the listener map, the
 * validator map and the overrider used by configuration code.
 */
package com.appdynamics.voltron.configuration;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface Configuration { }
