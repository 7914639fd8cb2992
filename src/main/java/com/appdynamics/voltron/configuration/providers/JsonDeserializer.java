/*
 * Parses JSON bytes into a map with Jackson, claiming file names that end in .json.
 */
package com.appdynamics.voltron.configuration.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JsonDeserializer implements Deserializer {
   private final ObjectMapper objectMapper = new ObjectMapper();


   @Override
   public Map<String, Object> deserialize(byte[] bytes) throws IOException {
      return objectMapper.readValue(bytes, new TypeReference<Map<String, Object>>() {});
   }

   @Override
   public boolean accepts(String filename) {
      // The suffix check is case-sensitive: settings.json is accepted, settings.JSON is not.
      return filename.endsWith(".json");
   }
}
