package com.appdynamics.voltron.rest.client;

import com.google.inject.Inject;

import feign.Feign;

/**
 * Builds each client with the module's shared Feign.Builder against its base URL.
 */
class DefaultFeignServiceFactory implements FeignServiceFactory {
    private final Feign.Builder builder;
    private final String baseUrl;

    @Inject
    DefaultFeignServiceFactory(@VoltronFeign Feign.Builder builder, @RestClientBaseUrl String baseUrl) {
        this.builder = builder;
        this.baseUrl = baseUrl;
    }

    @Override
    public <T> T create(Class<T> serviceInterface) {
        return builder.target(serviceInterface, baseUrl);
    }
}
