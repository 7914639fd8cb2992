/*
 * Adds the four scheduling methods to its superclass's lazily created executor, which is shut down
 * when the lifecycle stops. Each method forwards to the delegate, so the first schedule call is
 * what creates it.
 */
package com.appdynamics.voltron.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The {@link ManagedExecutorService} of a ScheduledExecutorService.
 */
public abstract class ManagedScheduledExecutorService extends ManagedExecutorService implements ScheduledExecutorService {

    /**
     * Narrowing the return type means the superclass stores only ScheduledExecutorService
     * instances, which keeps the cast in delegate() from failing.
     */
    @Override
    protected abstract ScheduledExecutorService createDelegate();

    @Override
    protected ScheduledExecutorService delegate() {
        // Still synchronized through the superclass, so concurrent first calls share one delegate.
        return (ScheduledExecutorService) super.delegate();
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return delegate().schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return delegate().schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return delegate().scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return delegate().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
