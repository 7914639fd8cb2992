/*
 * Periodically closes idle pooled HTTP connections. The injected constructor schedules this same
 * object on the shared executor, and each run asks the connection manager to close connections
 * idle longer than the configured timeout. The future handle is the only mutable state and is
 * guarded by a private lock. Scheduling is skipped while a future exists, and the @PreDestroy hook
 * cancels and clears it, so repeated calls to either method add no second schedule.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import com.google.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * <p>
 * Simple {@link Runnable} task scheduled at a fixed "cleaning" interval, which closes connections of the
 * {@link HttpClientConnectionManager} that have been idle longer than the configured timeout.
 */
@SuppressWarnings("FieldCanBeLocal")
final class ConnectionCleanerTask implements Runnable {

    /**
     * Thread lock
     */
    private final Object lock = new Object[0];
    private final ConnectionCleanerConfig cleanerConfig;
    private final ScheduledExecutorService executorService;
    private final HttpClientConnectionManager connectionManager;
    /**
     * Non-null exactly while a schedule is active; it is read and written only under lock.
     */
    private ScheduledFuture<?> future;

    @Inject
    ConnectionCleanerTask(final @ApacheFeignClient ConnectionCleanerConfig cleanerConfig,
                          final @ApacheFeignClient ScheduledExecutorService executorService,
                          final @ApacheFeignClient HttpClientConnectionManager connectionManager) {
        this.cleanerConfig = cleanerConfig;
        this.executorService = executorService;
        this.connectionManager = connectionManager;
        scheduleTask();
    }

    private void scheduleTask() {
        synchronized (lock) {
            if (future == null) {
                // The initial delay equals the period, so with a 5000 ms interval the first
                // cleanup runs 5 s after construction and each later one 5 s after the previous
                // run ends; fixed delay means a slow run never overlaps the next.
                future = executorService.scheduleWithFixedDelay(this, cleanerConfig.getCleaningIntervalMillis(),
                        cleanerConfig.getCleaningIntervalMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    @PreDestroy
    private void unscheduleTask() {
        synchronized (lock) {
            if (future != null) {
                // Passing true also interrupts a cleanup that is running at that moment; clearing
                // the field lets scheduleTask start a new schedule.
                future.cancel(true);
                future = null;
            }
        }
    }

    @Override
    public void run() {
        connectionManager.closeIdleConnections(cleanerConfig.getConnectionIdleTimeoutMillis(), TimeUnit.MILLISECONDS);
    }
}
