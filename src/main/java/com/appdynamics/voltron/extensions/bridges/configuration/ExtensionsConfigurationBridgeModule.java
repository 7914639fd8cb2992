/*
 * Gives each extension injector its own registrar that wraps the application's
 * ConfigurationRegistrar, and keeps those registrars in a map by extension id. One singleton
 * bridge serves as both the bindings provider, called while an extension injector is built, and
 * the state listener, so cleanup sees the registrars that configure recorded. When the extension
 * stops or fails, the bridge removes its registrar from the map and asks it to drop everything it
 * registered.
 */
package com.appdynamics.voltron.extensions.bridges.configuration;

import com.appdynamics.voltron.configuration.ConfigurationRegistrar;
import com.appdynamics.voltron.extensions.AbstractExtensionStateListener;
import com.appdynamics.voltron.extensions.ExtensionBindingsProvider;
import com.appdynamics.voltron.extensions.ExtensionFrameworkBindingUtils;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Scopes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Class used to bridge the voltron-configuration and the voltron-extensions modules: each extension's
 * injector gets its own {@link ConfigurationRegistrar}, and what an extension registered through it is
 * removed when the extension stops or fails.
 */
public class ExtensionsConfigurationBridgeModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singleton scope makes both framework bindings below resolve to the same instance and
        // therefore to the same registrar map.
        bind(ExtensionConfigurationBridge.class).in(Scopes.SINGLETON);
        ExtensionFrameworkBindingUtils.bindExtensionBindingsProvider(binder()).to(ExtensionConfigurationBridge.class);
        ExtensionFrameworkBindingUtils.bindExtensionStateListener(binder()).to(ExtensionConfigurationBridge.class);
    }

    private static class ExtensionConfigurationBridge extends AbstractExtensionStateListener
            implements ExtensionBindingsProvider {
        private final ConfigurationRegistrar configurationRegistrar;
        /**
         * Keyed by extension id. A second configure for the same id replaces the earlier
         * registrar, and only the newest one is cleaned up later.
         */
        private final ConcurrentMap<String, ExtensionConfigurationRegistrar> registrars = new ConcurrentHashMap<>();

        @Inject
        ExtensionConfigurationBridge(ConfigurationRegistrar configurationRegistrar) {
            this.configurationRegistrar = configurationRegistrar;
        }

        @Override
        public void configure(String extensionId, Binder extensionBinder) {
            ExtensionConfigurationRegistrar registrar = new ExtensionConfigurationRegistrar(configurationRegistrar);
            registrars.put(extensionId, registrar);
            extensionBinder.bind(ConfigurationRegistrar.class).toInstance(registrar);
        }

        @Override
        public void extensionStopped(String extensionId) {
            removeAll(extensionId);
        }

        @Override
        public void extensionFailed(String extensionId, Throwable failure) {
            removeAll(extensionId);
        }

        private void removeAll(String extensionId) {
            // Taking the entry out of the map means cleanup happens at most once per configure,
            // even if both a stop and a failure arrive. An unknown id does nothing.
            ExtensionConfigurationRegistrar registrar = registrars.remove(extensionId);
            if (registrar != null) {
                registrar.removeAll();
            }
        }
    }
}
