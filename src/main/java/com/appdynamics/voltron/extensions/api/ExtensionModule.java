package com.appdynamics.voltron.extensions.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the Guice modules of an extension JAR. The extension framework instantiates each marked module
 * with its public no-argument constructor and builds the extension's injector from them.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtensionModule {
}
