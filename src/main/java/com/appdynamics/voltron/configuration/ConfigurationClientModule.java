package com.appdynamics.voltron.configuration;

/**
 * Client module whose listeners and validators are bound with the {@link Configuration} annotation.
 */
public abstract class ConfigurationClientModule extends AnnotatedConfigurationClientModule {
    /**
     * Entries bound here go into the maps that ConfigurationManager injects.
     */
    public ConfigurationClientModule() {
        super(Configuration.class);
    }
}
