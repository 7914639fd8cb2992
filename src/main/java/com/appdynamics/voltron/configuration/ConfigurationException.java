/*
 * Checked exception that reports each failed listener with the throwable it raised, and separately
 * the listeners that timed out, while a configuration was applied.
 */
package com.appdynamics.voltron.configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationException extends Exception {
    private final Map<ConfigurationListener<?>, Throwable> failedListeners;
    private final Set<ConfigurationListener<?>> timedOutListeners;

    ConfigurationException(
            String message,
            Map<ConfigurationListener<?>, Throwable> failedListeners,
            Set<ConfigurationListener<?>> timedOutListeners
    ) {
        super(message);
        // Copying into unmodifiable collections keeps the exception's contents fixed even if the
        // caller keeps changing the collections it passed in.
        this.failedListeners = Collections.unmodifiableMap(new HashMap<>(failedListeners));
        this.timedOutListeners = Collections.unmodifiableSet(new HashSet<>(timedOutListeners));
    }

    public Map<ConfigurationListener<?>, Throwable> getFailedListeners() {
        return failedListeners;
    }

    public Set<ConfigurationListener<?>> getTimedOutListeners() {
        return timedOutListeners;
    }
}
