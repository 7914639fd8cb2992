/*
 * Stores a set of listeners for each configuration name and target class, plus custom validators
 * per class and the last raw map written under each name. A write converts the raw map into every
 * class registered for that name, then runs overrides, bean validation and custom validators. It
 * stores the raw map once every build succeeds, then hands each built object to its listeners on
 * the configuration executor with a timeout, gathering failures and timeouts into one
 * ConfigurationException. Adding a listener replays the stored map to it, and adding a validator
 * checks stored maps. Writes, registrations, removals and listener lookups synchronize on one
 * lock, so listeners run while it is held.
 */
package com.appdynamics.voltron.configuration;

import com.appdynamics.voltron.utils.ExceptionUtils;
import com.appdynamics.voltron.utils.overrides.Overrider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigurationManager implements ConfigurationWriter, ConfigurationRegistrar {

    private final static Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * The row is the configuration name and the column the class it is built into, so one name can
     * feed several types; each cell is a mutable set that registrations edit in place.
     */
    private final Table<String, Class<?>, Set<ConfigurationListener<?>>> allListeners;
    private final SetMultimap<Class<?>, CustomValidator<?>> customValidators;
    /**
     * Last raw map accepted under each name, kept so that listeners and validators added later can
     * be checked against it.
     */
    private final Map<String, Map<String, Object>> appliedConfigurations;
    private final Validator validator;
    /**
     * Per-listener wait, in milliseconds.
     */
    private final long configTimeout;
    private final ExecutorService configExecutorService;
    private final ObjectMapper mapper;

    /**
     * Guards the listeners, the custom validators and the applied configurations.
     */
    private final Object lock = new Object();
    private final Optional<Overrider> overriderOptional;

    @Inject
    ConfigurationManager(
            @Configuration Map<ConfigurationListenerKey, Set<ConfigurationListener<?>>> allListeners,
            @Configuration Map<Class<?>, Set<CustomValidator<?>>> customValidators,
            @Configuration Optional<Overrider> overriderOptional,
            @ConfigurationValidator Validator validator,
            @ConfigurationTimeout long configTimeout,
            @ConfigurationMapper ObjectMapper mapper,
            @ConfigurationExecutor ExecutorService configExecutorService
    ) {

        this.overriderOptional = overriderOptional;

        this.allListeners = HashBasedTable.create();
        for (Map.Entry<ConfigurationListenerKey, Set<ConfigurationListener<?>>> entry : allListeners.entrySet()) {
            // Copying each injected set into a HashSet gives the table its own sets, so later adds
            // and removals leave the injected maps untouched.
            this.allListeners.put(entry.getKey().getName(), entry.getKey().getConfigClass(), new HashSet<>(entry.getValue()));
        }

        this.customValidators = HashMultimap.create();
        for (Map.Entry<Class<?>, Set<CustomValidator<?>>> entry : customValidators.entrySet()) {
            this.customValidators.putAll(entry.getKey(), entry.getValue());
        }

        this.validator = validator;
        this.configTimeout = configTimeout;
        this.mapper = mapper;
        this.configExecutorService = configExecutorService;
        this.appliedConfigurations = new HashMap<>();
    }

    @Override
    public void writeRawConfiguration(String name, Map<String, Object> rawConfigData) throws ConfigurationException, InterruptedException {
        synchronized (lock) {

            log.debug("Building configuration types for '{}' -> {}", name, rawConfigData);

            // If nobody listens to this name, the set is empty: nothing is built or applied, yet
            // the raw map is still stored below for later listeners.
            final Set<Class<?>> configTypes = allListeners.row(name).keySet();
            final Map<Class<?>, Object> configurations = new HashMap<>(configTypes.size());
            for (Class<?> configType : configTypes) {
                log.debug("Verifying config '{}' as type {}", name, configType);
                // build throws on a failed conversion or validation, which ends this method before
                // anything is stored or applied, so one bad type rejects the whole write.
                configurations.put(configType, build(name, configType, rawConfigData));
            }

            // Do not store bad configurations, whew
            this.appliedConfigurations.put(name, rawConfigData);

            Map<ConfigurationListener<?>, Throwable> failedListeners = new HashMap<>();
            Set<ConfigurationListener<?>> timedOutListeners = new HashSet<>();

            // A failure in one type's listeners does not skip the other types; results are merged
            // so the exception lists every listener that failed or timed out.
            for (Map.Entry<Class<?>, Object> configEntry : configurations.entrySet()) {
                log.debug("Applying '{}'", configEntry);
                try {
                    this.apply(name, configEntry.getValue(), configEntry.getKey());
                } catch (ConfigurationException e) {
                    failedListeners.putAll(e.getFailedListeners());
                    timedOutListeners.addAll(e.getTimedOutListeners());
                }
            }

            if ((failedListeners.size() > 0) || (timedOutListeners.size() > 0)) {
                String msg = buildConfigurationExceptionMessage(rawConfigData, failedListeners, timedOutListeners);
                throw new ConfigurationException(msg, failedListeners, timedOutListeners);
            }

        }
    }

    @Override
    public void writeConfiguration(String name, Object configData) throws ConfigurationException, InterruptedException, IOException {
        // Converting to a map and going through writeRawConfiguration means typed writes are
        // rebuilt and validated like raw ones, and what gets stored is the map form.
        Map<String, Object> rawConfig = mapper.convertValue(configData, new TypeReference<Map<String, Object>>() {
        });
        this.writeRawConfiguration(name, rawConfig);
    }

    /**
     * Produces a header with the raw map, then the failed listeners numbered from 0 with their
     * stack traces, then the timed-out listeners numbered from 0; a section is left out when its
     * collection is empty.
     */
    private String buildConfigurationExceptionMessage(
            Map<String, Object> rawConfigData,
            Map<ConfigurationListener<?>, Throwable> failedListeners,
            Set<ConfigurationListener<?>> timedOutListeners
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to apply configuration '").append(rawConfigData).append("':");
        if (failedListeners.size() > 0) {
            sb.append("\n    The following listeners failed:\n");
            int i = 0;
            for (Map.Entry<ConfigurationListener<?>, Throwable> entry : failedListeners.entrySet()) {
                sb.append("        ")
                        .append(i++)
                        .append(". ")
                        .append(entry.getKey())
                        .append("\n            ")
                        .append(ExceptionUtils.toString(entry.getValue())
                                .replace("\t", "            "))
                        .append("\n")
                ;
            }
        }
        if (timedOutListeners.size() > 0) {
            sb.append("\n    The following listeners timed out:\n");
            int i = 0;
            for (Object listener : timedOutListeners) {
                sb.append("        ")
                        .append(i++)
                        .append(". ")
                        .append(listener)
                        .append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Conversion, override, bean validation and custom validation run in that order, so overridden
     * values must also satisfy the constraints; a conversion mismatch surfaces from convertValue
     * as an IllegalArgumentException.
     */
    private <T> T build(String name, Class<T> configDataClass, Map<String, Object> rawData) {
        T configData = mapper.convertValue(rawData, configDataClass);
        if (overriderOptional.isPresent()) {
            overriderOptional.get().override(configData);
        }
        Set<ConstraintViolation<T>> violations = validator.validate(configData);
        if (violations.size() > 0) {
            String msg = buildValidationExceptionMessage(name, configDataClass, rawData, violations);
            throw new ConstraintViolationException(msg, violations);
        }
        // Validators are looked up by the exact class being built, not by its supertypes.
        Set<CustomValidator<?>> validatorsForType = this.customValidators.get(configDataClass);
        if (validatorsForType != null) {
            for (CustomValidator<?> customValidator : validatorsForType) {
                @SuppressWarnings("unchecked")
                CustomValidator<Object> v = (CustomValidator<Object>) customValidator;
                validateWithCustomValidator(name, configData, v);
            }
        }
        return configData;
    }

    /**
     * A ConstraintViolationException passes out unchanged; any other runtime exception is wrapped
     * in an IllegalArgumentException naming the validator, so callers see either a violation or a
     * misbehaving validator.
     */
    private <T> void validateWithCustomValidator(String name, T configData, CustomValidator<T> customValidator) {
        try {
            customValidator.validate(name, configData);
        } catch (ConstraintViolationException e) {
            // Pass through. The custom validator should be wrapping this up in a nice little bow of exceptionality
            throw e;
        } catch (RuntimeException e) {
            // Not properly using custom validators. Bailing now.
            throw new IllegalArgumentException(
                    "Custom validator " + customValidator + " threw an unexpected exception",
                    e
            );
        }
    }

    private void apply(String name, Object configData, Class<?> configType) throws InterruptedException, ConfigurationException {
        final Set<ConfigurationListener<?>> listeners = allListeners.get(name, configType);
        // No cell for this name and class means there is nothing to apply, which is not treated as
        // an error.
        if (listeners == null) {
            log.debug("No listeners found for {}, {}", name, configType);
            return;
        }

        Map<ConfigurationListener<?>, Throwable> failedListeners = new HashMap<>();
        Set<ConfigurationListener<?>> timedOutListeners = new HashSet<>();

        log.debug("Applying configuration '{}': {}", name, configData);
        // Listeners run one after another and each may use the full timeout, so with three
        // listeners and the default 10,000 ms a write can block for up to 30 seconds while holding
        // the lock.
        for (ConfigurationListener<?> configListener : listeners) {
            @SuppressWarnings("unchecked")
            ConfigurationListener<Object> l = (ConfigurationListener<Object>) configListener;
            try {
                apply(name, configData, l);
            } catch (ExecutionException e) {
                // The cause of the ExecutionException is the exception the listener itself threw.
                failedListeners.put(configListener, e.getCause());
            } catch (TimeoutException e) {
                timedOutListeners.add(configListener);
            }
        }

        if ((failedListeners.size() == 0) && (timedOutListeners.size() == 0)) {
            return;
        }

        // This exception carries the collected listeners back to writeRawConfiguration, which
        // merges them and builds its own message.
        throw new ConfigurationException("Failed to apply config.", failedListeners, timedOutListeners);
    }

    /**
     * Submits one listener call and waits for it: ExecutionException means the listener threw, and
     * TimeoutException means it ran past configTimeout.
     */
    private <T> void apply(final String name, final T configData, final ConfigurationListener<T> configListener)
            throws InterruptedException, ExecutionException, TimeoutException {
        log.debug("Applying configuration '{}' to {}", name, configListener);
        Future<?> future = configExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                configListener.apply(name, configData);
            }
        });

        try {
            // With a direct executor, like the one ConfigurationModule binds for synchronous
            // apply, submit has already run the listener on this thread, so the future is done and
            // the timeout cannot fire.
            future.get(configTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            log.debug("Interrupted", ie);
            // cancel(true) interrupts the listener's thread; the interrupt flag is set again
            // before rethrowing so callers further up can still see it.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw ie;
        } catch (ExecutionException e) {
            log.debug("Failed to apply", e);
            throw e;
        } catch (TimeoutException e) {
            log.debug("Timed out while applying", e);
            // Cancelling interrupts the listener; a listener that ignores the interrupt keeps
            // running, and with a single-thread executor later submissions wait behind it.
            future.cancel(true);
            throw e;
        }
    }

    /**
     * Builds a header naming the configuration, the class and the raw map, then one line per
     * violation, for example: property 'port' followed by the constraint message and the value
     * found.
     */
    private static <T> String buildValidationExceptionMessage(String name, Class<T> configDataClass, Map<String, Object> rawData, Set<ConstraintViolation<T>> violations) {
        StringBuilder sb = new StringBuilder("Error occurred while validating configuration [")
                .append(name)
                .append("]\n    deserialized as type [")
                .append(configDataClass.getName())
                .append("]\n    with config [")
                .append(rawData.toString())
                .append("]");

        sb.append("\n");
        for (ConstraintViolation<T> violation : violations) {
            sb.append("    property '")
                    .append(violation.getPropertyPath())
                    .append("' ")
                    .append(violation.getMessage())
                    .append(". Found value '")
                    .append(violation.getInvalidValue())
                    .append("'.")
                    .append("\n");
        }
        return sb.toString();
    }

    @Override
    public <T> void addConfigurationListener(String configName, Class<T> configClass, final ConfigurationListener<T> configurationListener) throws InterruptedException, ConfigurationException {
        // The listener is stored only after a replay succeeds; if building or applying the stored
        // map throws, the listener stays unregistered.
        synchronized (lock) {
            Map<String, Object> rawConfig = appliedConfigurations.get(configName);
            if (rawConfig != null) {
                // The stored map is rebuilt for this listener's class, which may not have been
                // among the classes built at write time, so this build can still throw a
                // validation error.
                T config = build(configName, configClass, rawConfig);
                try {
                    this.apply(configName, config, configurationListener);
                } catch (ExecutionException e) {
                    throw new ConfigurationException(
                            "Failed to apply configuration " + configName + " on listener " + configurationListener + " when dynamically added.",
                            Collections.<ConfigurationListener<?>, Throwable>singletonMap(configurationListener, e.getCause()),
                            Collections.<ConfigurationListener<?>>emptySet()
                    );
                } catch (TimeoutException e) {
                    throw new ConfigurationException(
                            "Timed out applying configuration " + configName + " on listener " + configurationListener + " when dynamically added.",
                            Collections.<ConfigurationListener<?>, Throwable>emptyMap(),
                            Collections.<ConfigurationListener<?>>singleton(configurationListener)
                    );
                }
            }
            // A cell is created on the first registration for a name and class pair.
            Set<ConfigurationListener<?>> configurationListeners = allListeners.get(configName, configClass);
            if (configurationListeners == null) {
                configurationListeners = new HashSet<>();
                allListeners.put(configName, configClass, configurationListeners);
            }
            configurationListeners.add(configurationListener);
        }
    }

    @Override
    public <T> void addCustomValidator(Class<T> configClass, CustomValidator<T> customValidator) {
        synchronized (lock) {
            // Only names that already have listeners for this class are checked; a stored map
            // under a name with no such listener is not validated here.
            final Set<String> configNamesForType = allListeners.column(configClass).keySet();
            for (String name : configNamesForType) {
                log.debug("Verifying config '{}' as type {}", name, configClass);
                final Map<String, Object> rawConfigData = appliedConfigurations.get(name);
                if (rawConfigData!= null) {
                    T config = build(name, configClass, rawConfigData);
                    // Already applied configurations must also pass the new validator.
                    validateWithCustomValidator(name, config, customValidator);
                }
            }
            // If any stored configuration failed above, the exception has already left and the
            // validator is not registered.
            customValidators.put(configClass, customValidator);
        }
    }

    @Override
    public <T> void removeConfigurationListener(String configName, Class<T> configClass, ConfigurationListener<T> configurationListener) {
        synchronized (lock) {
            Set<ConfigurationListener<?>> configurationListeners = allListeners.get(configName, configClass);
            if (configurationListeners != null) {
                configurationListeners.remove(configurationListener);
                // Dropping an emptied cell keeps containsRow accurate for isAnyListenerForConfig
                // and stops later writes from building this class for the name.
                if (configurationListeners.isEmpty()) {
                    allListeners.remove(configName, configClass);
                }
            }
        }
    }

    @Override
    public <T> void removeCustomValidator(Class<T> configClass, CustomValidator<T> customValidator) {
        synchronized (lock) {
            // Removing a validator that was never added changes nothing.
            customValidators.remove(configClass, customValidator);
        }
    }

    @Override
    public boolean isAnyListenerForConfig(String name) {
        synchronized (lock) {
            return this.allListeners.containsRow(name);
        }
    }

    @Override
    public String toString() {
        // Reads the table without taking the lock.
        return "ConfigurationManager(allListeners=" + this.getAllListeners() + ")";
    }

    /**
     * Gets all listeners.
     * Please note that this is a <em>live</em> view, so
     * it is recommended that you copy what you need out of this.
     *
     * @return The <em>live</em> listeners
     */
    Table<String, Class<?>, Set<ConfigurationListener<?>>> getAllListeners() {
        return allListeners;
    }
}
