package com.appdynamics.voltron.utils;

import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ExecutorService that forwards to the one {@link #createDelegate()} makes on first use, and shuts it
 * down when its lifecycle stops.
 */
public abstract class ManagedExecutorService extends ForwardingExecutorService {
    private static final Logger log = LoggerFactory.getLogger(ManagedExecutorService.class);

    private ExecutorService delegate;

    protected abstract ExecutorService createDelegate();

    protected abstract TimeUnit getTimeUnit();

    protected abstract long getShutdownTimeout();

    @Override
    protected synchronized ExecutorService delegate() {
        // Made lazily, since subclasses may set the fields createDelegate reads after super().
        if (delegate == null) {
            delegate = createDelegate();
        }
        return delegate;
    }

    /**
     * Shuts the delegate down, waits up to the shutdown timeout for running tasks, then interrupts them.
     */
    @PreDestroy
    protected void shutdownDelegate() throws InterruptedException {
        ExecutorService executor;
        synchronized (this) {
            executor = delegate;
        }
        if (executor == null) {
            return;
        }
        executor.shutdown();
        if (!executor.awaitTermination(getShutdownTimeout(), getTimeUnit())) {
            log.warn("{} did not terminate in {} {}; interrupting its tasks", this, getShutdownTimeout(), getTimeUnit());
            executor.shutdownNow();
        }
    }
}
