package com.appdynamics.voltron.extensions;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;

import java.util.Set;

/**
 * Provides access to the current state of all configured Extensions.
 * <p/>
 * Implemented by {@link ExtensionManager}.
 */
@ImplementedBy(ExtensionManager.class)
public interface ExtensionsMonitor {
    /**
     * @return the state of the extension with the given id, if present.
     */
    Optional<ExtensionState> getExtensionState(String extensionId);

    /**
     * @return the set of currently loaded extension IDs.
     */
    Set<String> listExtensionIds();
}
