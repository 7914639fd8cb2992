package com.appdynamics.voltron.utils.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An object can have other objects as fields.
 *
 * Consider the case Object {@code ObjectWithFields instance} has Object {@code instance.field} of type {@code FieldType}.
 *
 * This annotation specifies that deep override should be used on {@code instance.field}.
 *
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface FollowObject {
}
