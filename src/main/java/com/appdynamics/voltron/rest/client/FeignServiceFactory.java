package com.appdynamics.voltron.rest.client;

/**
 * Creates the REST clients of one client module, bound as {@code @Named(clientName)}.
 */
public interface FeignServiceFactory {
    /**
     * @param serviceInterface a JAX-RS annotated interface
     * @return a Feign client of that interface, calling the module's base URL
     */
    <T> T create(Class<T> serviceInterface);
}
