/*
 * Parses bytes into a string-keyed map and says which file names it handles.
 */
package com.appdynamics.voltron.configuration.providers;

import java.io.IOException;
import java.util.Map;

public interface Deserializer {
   Map<String, Object> deserialize(byte[] bytes) throws IOException;

   boolean accepts(String filename);
}
