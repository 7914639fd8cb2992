/*
 * Supplies a Jackson ObjectMapper with Guava type support, through Guice injection or from a
 * standalone injector.
 */
package com.appdynamics.voltron.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.guice.ObjectMapperModule;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Singleton;

public class SimDtoSerializationModule extends AbstractModule {
  @Override
  protected void configure() {
    // Singleton scope makes every injection within one injector share the same mapper.
    install(new ObjectMapperModule()
        .registerModule(new GuavaModule())
        .in(Singleton.class));
  }

  /**
   * Each call builds a new injector, so separate calls return separate mappers.
   */
  public static ObjectMapper buildObjectMapper() {
    return
        Guice.createInjector(new SimDtoSerializationModule())
            .getInstance(ObjectMapper.class);
  }
}
