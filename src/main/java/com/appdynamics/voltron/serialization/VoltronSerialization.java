/*
 * Defines a Guice qualifier that picks one binding among several of the same type at an injection
 * point.
 */
package com.appdynamics.voltron.serialization;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface VoltronSerialization {
}
