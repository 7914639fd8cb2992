/*
 * Holds one configuration value that Guice hands out as a provider and that the manager replaces
 * as a listener, so get returns whatever was applied last; the field is volatile because apply may
 * run on the executor thread.
 */
package com.appdynamics.voltron.configuration;

import com.appdynamics.voltron.utils.overrides.Overrider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;

class ConfigurationProvider<T> implements Provider<T>, ConfigurationListener<T> {
    private volatile T configuration;

    ConfigurationProvider(T initialValue) {
        configuration = initialValue;
    }

    @Inject
    private void setOverrider(@Configuration Optional<Overrider> overriderOptional) {
        if (overriderOptional.isPresent()) {
            overriderOptional.get().override(configuration);
        }
    }

    @Override
    public T get() {
        return configuration;
    }

    @Override
    public void apply(String configName, T configuration) {
        this.configuration = configuration;
    }
}
