/*
 * Handles JAX-RS JSON reading and writing with Jackson, using the mapper Guice binds under the
 * VoltronSerialization qualifier.
 */
package com.appdynamics.voltron.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.inject.Inject;

public class VoltronJacksonJsonProvider extends JacksonJsonProvider {
  @Inject
  public VoltronJacksonJsonProvider(@VoltronSerialization ObjectMapper mapper) {
    super(mapper);
  }
}
