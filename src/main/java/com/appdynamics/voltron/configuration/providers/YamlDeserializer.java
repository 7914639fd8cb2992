/*
 * Parses YAML bytes into a map with Jackson, using the same Map form the JSON deserializer
 * produces.
 */
package com.appdynamics.voltron.configuration.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.Map;

public class YamlDeserializer implements Deserializer {
   private final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

   @Override
   public Map<String, Object> deserialize(byte[] bytes) throws IOException {
      // A top-level YAML list or scalar cannot bind to a Map and fails with an IOException.
      return objectMapper.readValue(bytes, new TypeReference<Map<String, Object>>() {
      });
   }

   @Override
   public boolean accepts(String filename) {
      // The check is case-sensitive and covers .yml only, so app.yaml and app.YML go to the next
      // deserializer and are skipped if none accepts them.
      return filename.endsWith(".yml");
   }
}
