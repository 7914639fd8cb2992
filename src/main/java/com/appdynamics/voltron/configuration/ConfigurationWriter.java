/*
 * Accepts configuration by name, either as a raw string-keyed map or as an object, and reports
 * whether any listener watches a name.
 */
package com.appdynamics.voltron.configuration;

import java.io.IOException;
import java.util.Map;

public interface ConfigurationWriter {
   void writeRawConfiguration(String name, Map<String, Object> newConfig)
      throws ConfigurationException, InterruptedException;

   void writeConfiguration(String name, Object config)
      throws ConfigurationException, InterruptedException, IOException;

   boolean isAnyListenerForConfig(String name);
}
