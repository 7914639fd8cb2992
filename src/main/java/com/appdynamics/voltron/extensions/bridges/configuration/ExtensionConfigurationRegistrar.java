/*
 * Wraps another ConfigurationRegistrar so that the listeners and validators added through it can
 * later be withdrawn together. Each add and remove is forwarded to the wrapped registrar and
 * mirrored as a binding in one of two synchronized sets. removeAll replays those bindings as
 * removals against the wrapped registrar and then empties the sets. The bindings are Lombok value
 * classes, so a remove call with the same arguments finds its stored binding by equality.
 */
package com.appdynamics.voltron.extensions.bridges.configuration;

import com.appdynamics.voltron.configuration.ConfigurationException;
import com.appdynamics.voltron.configuration.ConfigurationListener;
import com.appdynamics.voltron.configuration.ConfigurationRegistrar;
import com.appdynamics.voltron.configuration.CustomValidator;
import com.google.inject.Inject;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class ExtensionConfigurationRegistrar implements ConfigurationRegistrar {

    /**
     * Equal bindings collapse into one entry, so adding the same listener twice under one name and
     * class is recorded once, and removeAll forwards a single removal for it.
     */
    private final Set<ConfigurationListenerBinding<?>> extensionListeners;
    private final Set<CustomValidatorBinding<?>> extensionValidators;
    /**
     * The wrapped registrar that does the real registration; this class only keeps the record.
     */
    private final ConfigurationRegistrar configurationRegistrar;

    @Inject
    ExtensionConfigurationRegistrar(final ConfigurationRegistrar configurationRegistrar) {
        this.configurationRegistrar = configurationRegistrar;
        // Synchronized sets make single add, remove and clear calls atomic, but iterating them is
        // not, which is why removeAll walks copies.
        this.extensionListeners = Collections.synchronizedSet(new HashSet<>());
        this.extensionValidators = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    public <T> void addConfigurationListener(final String configName, final Class<T> configClass, final ConfigurationListener<T> configurationListener) throws InterruptedException, ConfigurationException {
        this.configurationRegistrar.addConfigurationListener(configName, configClass, configurationListener);
        // Recorded only after the delegate call returns, so a thrown InterruptedException or
        // ConfigurationException leaves no binding behind.
        extensionListeners.add(new ConfigurationListenerBinding<>(configName, configClass, configurationListener));
    }

    @Override
    public <T> void addCustomValidator(final Class<T> configClass, final CustomValidator<T> customValidator) {
        this.extensionValidators.add(new CustomValidatorBinding<>(configClass, customValidator));
        this.configurationRegistrar.addCustomValidator(configClass, customValidator);
    }

    @Override
    public <T> void removeConfigurationListener(final String configName, final Class<T> configClass, final ConfigurationListener<T> configurationListener) {
        this.configurationRegistrar.removeConfigurationListener(configName, configClass, configurationListener);
        // The fresh binding equals the stored one when all three fields are equal, so this removes
        // it without needing the original instance.
        this.extensionListeners.remove(new ConfigurationListenerBinding<>(configName, configClass, configurationListener));
    }

    @Override
    public <T> void removeCustomValidator(final Class<T> configClass, final CustomValidator<T> customValidator) {
        this.configurationRegistrar.removeCustomValidator(configClass, customValidator);
        this.extensionValidators.remove(new CustomValidatorBinding<>(configClass, customValidator));
    }

    /**
     * Unregisters from the delegate before clearing, since the sets are the only record of what to
     * undo. It walks copies, so a binding added or removed meanwhile cannot break the walk.
     */
    void removeAll() {
        // The raw binding type drops the generic parameter, letting each stored binding's parts be
        // passed back to the generic delegate method.
        for (final ConfigurationListenerBinding binding : new ArrayList<>(extensionListeners))
            this.configurationRegistrar.removeConfigurationListener(binding.getConfigName(), binding.getConfigClass(), binding.getConfigurationListener());
        for (final CustomValidatorBinding binding : new ArrayList<>(extensionValidators))
            this.configurationRegistrar.removeCustomValidator(binding.getConfigClass(), binding.getCustomValidator());
        this.extensionListeners.clear();
        this.extensionValidators.clear();
    }

    /**
     * Returns the live set rather than a copy, so callers see later changes and can alter the
     * record.
     */
    Set<ConfigurationListenerBinding<?>> getExtensionListeners() {
        return extensionListeners;
    }

    Set<CustomValidatorBinding<?>> getExtensionValidators() {
        return extensionValidators;
    }

    ConfigurationRegistrar getConfigurationRegistrar() {
        return configurationRegistrar;
    }

    @Data
    static class CustomValidatorBinding<T> {
        private final Class<T> configClass;
        private final CustomValidator<T> customValidator;

        /**
         * Names the constructor parameters after the properties so bean-aware tools can map them.
         */
        @ConstructorProperties({"configClass", "customValidator"})
        public CustomValidatorBinding(final Class<T> configClass, final CustomValidator<T> customValidator) {
            this.configClass = configClass;
            this.customValidator = customValidator;
        }
    }

    @Data
    static class ConfigurationListenerBinding<T> {
        private final String configName;
        private final Class<T> configClass;
        private final ConfigurationListener<T> configurationListener;

        @ConstructorProperties({"configName", "configClass", "configurationListener"})
        public ConfigurationListenerBinding(final String configName, final Class<T> configClass, final ConfigurationListener<T> configurationListener) {
            this.configName = configName;
            this.configClass = configClass;
            this.configurationListener = configurationListener;
        }
    }
}
