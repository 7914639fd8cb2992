/*
 * Immutable pair of millisecond settings: how often idle connections are cleaned, and how long a
 * connection may stay idle.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import java.beans.ConstructorProperties;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ConnectionCleanerConfig {
  long cleaningIntervalMillis;
  long connectionIdleTimeoutMillis;

  /**
   * Lets tools that read java.beans constructor metadata bind these arguments by property name.
   */
  @ConstructorProperties({"cleaningIntervalMillis", "connectionIdleTimeoutMillis"})
  public ConnectionCleanerConfig(long cleaningIntervalMillis,
                                 long connectionIdleTimeoutMillis) {
    this.cleaningIntervalMillis = cleaningIntervalMillis;
    this.connectionIdleTimeoutMillis = connectionIdleTimeoutMillis;
  }
}
