/*
 * Delegates backoff and attempt counting to an inner retryer, but when that retryer gives up on a
 * VoltronRetryableException it throws the wrapped exception instead.
 */
package com.appdynamics.voltron.rest.client;

import feign.RetryableException;
import feign.Retryer;

public class VoltronRetryer implements Retryer {
  private final Retryer innerRetryer;

  public static VoltronRetryer createWithDefaultRetryer(long period, long maxPeriod, int maxAttempts) {
    return new VoltronRetryer(new Retryer.Default(period, maxPeriod, maxAttempts));
  }

  public static VoltronRetryer createWithRetryer(Retryer innerRetryer) {
    return new VoltronRetryer(innerRetryer);
  }

  private VoltronRetryer(Retryer retryer) {
    this.innerRetryer = retryer;
  }

  @Override
  public void continueOrPropagate(RetryableException e) {
    try {
      // Any other retryable exception that the inner retryer rethrows passes through unchanged.
      innerRetryer.continueOrPropagate(e);
    } catch (VoltronRetryableException ex) {
      // If the inner retryer gives up, throw the wrapped rest exception
      throw ex.getCause();
    }
  }
}
