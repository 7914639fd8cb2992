/*
 * Collects one Feign service factory per client name into a map qualified by VoltronFeignClients,
 * then registers a bindings provider that copies those factories into a given extension's binder.
 * The map entries point at keys taken from FeignClientBuilderModule, so those factory bindings
 * must exist in the same injector or injector creation fails. For each extension, the provider
 * binds each factory under its client name.
 */
package com.appdynamics.voltron.extensions.bridges.rest.client;

import com.appdynamics.voltron.extensions.ExtensionBindingsProvider;
import com.appdynamics.voltron.extensions.ExtensionFrameworkBindingUtils;
import com.appdynamics.voltron.rest.client.FeignClientBuilderModule;
import com.appdynamics.voltron.rest.client.FeignServiceFactory;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Set;

/**
 * Class used to bridge the voltron-rest-client and the voltron-extensions modules.
 */
public class ExtensionsRestClientBridgeModule extends AbstractModule {

    private final Set<String> clientNames;

    public ExtensionsRestClientBridgeModule(Set<String> clientNames) {
        // The copy is immutable, so later changes to the caller's set cannot alter which clients
        // get bound; a null element is rejected here.
        this.clientNames = ImmutableSet.copyOf(clientNames);
    }

    @Override
    protected void configure() {

        // A map from the names of the clients to their factories
        MapBinder<String, FeignServiceFactory> clientMapBinder =
                MapBinder.newMapBinder(binder(), String.class, FeignServiceFactory.class, VoltronFeignClients.class);

        // add bindings from string to FeignServiceFactory for each client use by this module
        for (String clientName : clientNames) {
            // Because the names come from a set, each map key is added once, which the MapBinder
            // requires unless duplicates are permitted.
            clientMapBinder.addBinding(clientName)
                    .to(FeignClientBuilderModule.getServiceFactoryKeyForClient(clientName));
        }
        
        // Configure extension bindings
        ExtensionFrameworkBindingUtils
                .bindExtensionBindingsProvider(binder())
                .to(ExtensionRestClientBindingsProvider.class);
    }

    private static class ExtensionRestClientBindingsProvider implements ExtensionBindingsProvider {

        private final Map<String, FeignServiceFactory> clients;

        @Inject
        ExtensionRestClientBindingsProvider(@VoltronFeignClients Map<String, FeignServiceFactory> clients) {
            this.clients = clients;
        }

        @Override
        public void configure(String extensionId, Binder extensionBinder) {
            for (Map.Entry<String, FeignServiceFactory> entry : clients.entrySet()) {
                String clientName = entry.getKey();
                FeignServiceFactory factory = entry.getValue();
                // For a client named "billing", an extension can inject @Named("billing")
                // FeignServiceFactory and receive the same factory instance as the parent map.
                extensionBinder
                        .bind(FeignServiceFactory.class)
                        .annotatedWith(Names.named(clientName))
                        .toInstance(factory);
            }
        }
    }
}
