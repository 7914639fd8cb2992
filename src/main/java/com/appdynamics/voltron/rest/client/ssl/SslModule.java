package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Binder;

import java.lang.annotation.Annotation;

/**
 * Basic module definition to register the underlying Google Guice configuration
 * for a REST client configured for SSL.
 */
public interface SslModule {

    /**
     * Adds the SSL configuration to the injection binder.
     *
     * @param binder the Binder object to configure.
     * @param bindingAnnotation the annotation the SSL bindings are exposed with.
     */
    void configureSsl( Binder binder, Class<? extends Annotation> bindingAnnotation);
}
