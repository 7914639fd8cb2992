package com.appdynamics.voltron.extensions;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.Min;

import lombok.Data;

/**
 * <p>
 *   The configuration object for the {@link ExtensionManager}.&nbsp;
 *   Contains the configuration settings for Extensions.
 * </p>
 */
@Data
public class ExtensionsConfiguration {
    /**
     * Defaults to 5 * 1000 = 5000 ms; validation rejects values below 100 ms.
     */
    @Min(value = 100)
    private long maxExtensionStartTimeMillis = 5 * 1000;
    @Min(value = 100)
    private long maxExtensionStopTimeMillis = 5 * 1000;
    /**
     * Maps each key to its set of extension URLs.
     */
    private Map<String,Set<URL>> extensionUrls = new HashMap<>(); // empty but non-null
}
