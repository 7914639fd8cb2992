package com.appdynamics.voltron.configuration;

/**
 * Listen for (configuration) (name, data) messages and take action accordingly.
 *
 * @param <T> The type of the configuration data
 */
public interface ConfigurationListener<T> {
    /**
     * Apply the configuration data to the implementation, usually updating some internal state.
     * Note that this method should return quickly and not block.  Heavyweight work should be run
     * in a separate thread.
     *
     * @param configName the name of the configuration
     * @param config the configuration data to apply
     */
    void apply(String configName, T config);
}
