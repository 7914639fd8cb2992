package com.appdynamics.voltron.configuration;

/**
 * Interface for managing a Configuration for client usage
 */
public interface ConfigurationRegistrar {
    /**
     * Add a listener to a particular configuration which will be applied to the listener immediately if a write has
     * already happened.
     *
     * @param configName
     * @param configClass
     * @param <T>
     * @param configurationListener
     */
    <T> void addConfigurationListener(String configName, Class<T> configClass, final ConfigurationListener<T> configurationListener) throws ConfigurationException, InterruptedException;

    /**
     * Add a custom validator for a class. If a configuration has already been applied, this will check that
     * configuration for the likes of the new validator, and throw an exception if it does not conform to the validator
     * specifications.
     *
     * @param configClass
     * @param customValidator
     * @param <T>
     */
    <T> void addCustomValidator(Class<T> configClass, CustomValidator<T> customValidator);

    /**
     * Remove the registration of a listener (if present)
     *
     * @param configName
     * @param configClass
     * @param configurationListener
     * @param <T>
     */
    <T> void removeConfigurationListener(String configName, Class<T> configClass, ConfigurationListener<T> configurationListener);

    /**
     * Remove the custom validator (if present)
     *
     * @param configClass
     * @param customValidator
     * @param <T>
     */
    <T> void removeCustomValidator(Class<T> configClass, CustomValidator<T> customValidator);
}
