/*
 * Binds Listener as an eager singleton so that it is built with the extension's injector. Its
 * @PostConstruct hook then registers with the injected registrar, and each applied configuration
 * is recorded as "greeting <text>".
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.configuration.ConfigurationListener;
import com.appdynamics.voltron.configuration.ConfigurationRegistrar;
import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * Listens, through the registrar its injector is given, to the configuration named "greeting".
 */
@ExtensionModule
public class ConfigListeningModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Listener.class).asEagerSingleton();
    }

    static class Listener implements ConfigurationListener<Map> {
        @Inject
        ConfigurationRegistrar registrar;

        /**
         * Runs after field injection, so registrar is already set when the listener registers
         * itself.
         */
        @PostConstruct
        void register() throws Exception {
            registrar.addConfigurationListener("greeting", Map.class, this);
        }

        @Override
        public void apply(String configName, Map configuration) {
            Events.EVENTS.add("greeting " + configuration.get("text"));
        }
    }
}
