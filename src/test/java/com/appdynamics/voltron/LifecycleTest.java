/*
 * Checks how AppLifecycleModule runs @PostConstruct and @PreDestroy methods on objects Guice
 * creates, and that it shuts down managed executors when it stops. The nested classes write into
 * one static event list, so each assertion reads the exact order in which hooks ran.
 */
package com.appdynamics.voltron;

import com.appdynamics.voltron.utils.ManagedExecutorService;
import com.appdynamics.voltron.utils.ManagedScheduledExecutorService;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LifecycleTest {
    /**
     * Static and shared, so the test clears it before each phase it checks.
     */
    static final List<String> events = new ArrayList<>();

    static class Base {
        @PostConstruct
        private void baseStart() {
            events.add("base-start");
        }

        @PreDestroy
        void baseStop() {
            events.add("base-stop");
        }
    }

    static class First extends Base {
        @PostConstruct
        void start() {
            events.add("first-start");
        }

        /**
         * Throws on purpose; the expected events show that base-stop still runs afterwards, so one
         * failing stop hook must not abort the rest.
         */
        @PreDestroy
        private void stop() {
            events.add("first-stop");
            throw new IllegalStateException("stop fails");
        }
    }

    static class Second {
        @PreDestroy
        void stop() {
            events.add("second-stop");
        }
    }

    /**
     * Overrides the annotated baseStop; the test expects only the override to run at stop, with no
     * base-stop event.
     */
    static class Overriding extends Base {
        @Override
        @PreDestroy
        void baseStop() {
            events.add("overriding-stop");
        }
    }

    /**
     * Its start failure is expected to surface as a ProvisionException that carries the original
     * message.
     */
    static class Broken {
        @PostConstruct
        void start() {
            throw new IllegalStateException("cannot start");
        }
    }

    @Test
    public void postConstructRunsAfterInjectionAndPreDestroyInReverseOnce() {
        events.clear();
        AppLifecycleModule lifecycle = new AppLifecycleModule();
        Injector injector = Guice.createInjector(lifecycle);
        injector.getInstance(First.class);
        // Second has no @PostConstruct, so only First adds start events.
        injector.getInstance(Second.class);
        assertEquals(Arrays.asList("base-start", "first-start"), events);

        lifecycle.stop();
        // Stopping twice adds nothing the second time; the expected order runs hooks in reverse
        // order of creation, so Second stops before First, and within First the subclass stop
        // comes before the superclass stop.
        lifecycle.stop();
        assertEquals(Arrays.asList("base-start", "first-start", "second-stop", "first-stop", "base-stop"), events);

        events.clear();
        // The same lifecycle is reused after stop, and the next stop runs only hooks from objects
        // created since the last one.
        injector.getInstance(Overriding.class);
        lifecycle.stop();
        assertEquals(Arrays.asList("base-start", "overriding-stop"), events);

        try {
            injector.getInstance(Broken.class);
            fail();
        } catch (ProvisionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot start"));
        }
    }

    @Test
    public void managedExecutorsShutDownAtStop() throws Exception {
        final ManagedExecutorService executor = new ManagedExecutorService() {
            @Override
            protected ExecutorService createDelegate() {
                return Executors.newSingleThreadExecutor();
            }

            @Override
            protected TimeUnit getTimeUnit() {
                return TimeUnit.MILLISECONDS;
            }

            @Override
            protected long getShutdownTimeout() {
                // 100 ms is far shorter than the 10 s task below, so awaitTermination times out
                // and shutdownNow interrupts the task.
                return 100;
            }
        };
        final ManagedScheduledExecutorService scheduler = new ManagedScheduledExecutorService() {
            @Override
            protected ScheduledExecutorService createDelegate() {
                return Executors.newSingleThreadScheduledExecutor();
            }

            @Override
            protected TimeUnit getTimeUnit() {
                return TimeUnit.MILLISECONDS;
            }

            @Override
            protected long getShutdownTimeout() {
                return 100;
            }
        };
        AppLifecycleModule lifecycle = new AppLifecycleModule();
        Guice.createInjector(lifecycle, new AbstractModule() {
            @Override
            protected void configure() {
                bind(ExecutorService.class).toInstance(executor);
                // Bound as instances, and the test expects stop to reach their @PreDestroy
                // shutdownDelegate through the lifecycle.
                bind(ScheduledExecutorService.class).toInstance(scheduler);
            }
        });
        final CountDownLatch interrupted = new CountDownLatch(1);
        // The first submit creates the lazy delegate; without it, shutdownDelegate would find none
        // and return early.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        // get blocks until the 1 ms task has run, which proves that scheduling forwards to a live
        // delegate before stop.
        assertEquals("done", scheduler.schedule(Executors.callable(new Runnable() {
            @Override
            public void run() {
            }
        }, "done"), 1, TimeUnit.MILLISECONDS).get());

        lifecycle.stop();

        assertTrue(executor.isShutdown());
        assertTrue(scheduler.isShutdown());
        // The running task outlived the shutdown timeout, so it was interrupted.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }
}
