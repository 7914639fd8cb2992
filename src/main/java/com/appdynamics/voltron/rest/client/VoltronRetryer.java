package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.utils.RestException;

import feign.RetryableException;
import feign.Retryer;

/**
 * This implementation delegates to an inner Feign retryer. If the inner retryer gives up
 * and the cause of its exception is a {@link RestException} or a {@link NonRestException},
 * that cause is thrown instead of the retryable exception.
 */
public class VoltronRetryer implements Retryer {

    private final Retryer innerRetryer;

    public static VoltronRetryer createWithDefaultRetryer(long initialIntervalMillis, long maxIntervalMillis,
                                                          int maxRetries) {
        return new VoltronRetryer(new Default(initialIntervalMillis, maxIntervalMillis, maxRetries));
    }

    public static VoltronRetryer createWithRetryer(Retryer innerRetryer) {
        return new VoltronRetryer(innerRetryer);
    }

    private VoltronRetryer(Retryer retryer) {
        this.innerRetryer = retryer;
    }

    /**
     * Once the inner retryer gives up, a RestException or NonRestException cause is thrown so
     * callers see the server error. Any other cause rethrows the original e, not the inner
     * retryer's exception.
     */
    @Override
    public void continueOrPropagate(RetryableException e) {
        try {
            this.innerRetryer.continueOrPropagate(e);
        } catch (RetryableException ex) {
            if (ex.getCause() instanceof RestException
                    || ex.getCause() instanceof NonRestException) {
                throw (RuntimeException) ex.getCause();
            }
            throw e;
        }
    }

    /**
     * Cloning the inner retryer keeps attempt counts separate for each request.
     */
    @Override
    public Retryer clone() {
        return new VoltronRetryer(this.innerRetryer.clone());
    }
}
