package com.appdynamics.voltron.utils.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Global marker annotation, used when it is necessary to resolve to a "top-level" binding
 * of something, ignoring qualifiers. This effectively treats qualified bindings as orthogonal
 * rather than being derived from the "raw" binding.
 * <p>
 * The most common application of this is in use of assisted-inject and assisted-build factories.
 * Here, one wants to avoid exposing a bean as the raw type and then via-instance binding it to
 * one or more same-typed, individually qualified beans. This should be treated as a singular bean,
 * not one or more duplicates of the raw unqualified type.
 * <p>
 * Conversely, this violates Guice philosophy that beans with different types/qualifiers be entirely
 * different/independent.
 * @see VisibleForAssistedInject
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface Raw {
}
