/*
 * Marks a decoded REST error as retryable for Feign, keeping the original for VoltronRetryer to
 * rethrow once retries run out.
 */
package com.appdynamics.voltron.rest.client;

import feign.RetryableException;

public class VoltronRetryableException extends RetryableException {
  private final RuntimeException restException;

  public VoltronRetryableException(RuntimeException restException) {
    super(restException.getMessage(), restException, null);
    this.restException = restException;
  }

  @Override
  public RuntimeException getCause() {
    return restException;
  }
}
