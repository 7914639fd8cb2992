/*
 * Starts an injector that watches the directory named by the first argument for configuration
 * files, then prints the greeting configuration and the ids of the loaded extensions before
 * shutting down. The provider module polls on the example's own single-thread scheduler. The
 * extensions listener passes the configured extension ids to the main thread through an atomic
 * reference. The main thread waits for the first polling pass, then for each extension to leave
 * its starting states, and only then reads the greeting and the monitor. It stops the lifecycle
 * and the poller last.
 */
package com.appdynamics.voltron.example;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.configuration.ConfigurationClientModule;
import com.appdynamics.voltron.configuration.ConfigurationListener;
import com.appdynamics.voltron.configuration.ConfigurationModule;
import com.appdynamics.voltron.configuration.providers.UriConfigProviderModule;
import com.appdynamics.voltron.extensions.ExtensionState;
import com.appdynamics.voltron.extensions.ExtensionsConfiguration;
import com.appdynamics.voltron.extensions.ExtensionsModule;
import com.appdynamics.voltron.extensions.ExtensionsMonitor;
import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;

/**
 * Reads the configuration files of the directory given as its argument, prints the injected greeting and the
 * extensions that were configured, then stops.
 */
public class ConfigurationExample {

    /**
     * Lombok generates the getters, setters and the toString that the greeting listener prints.
     * The field initializers are the values of the default instance passed when the configuration
     * is bound.
     */
    @Data
    public static class Greeting {
        private String text = "Hello";
        /**
         * Bean Validation constraints that limit repeat to 1 through 5 whenever a Greeting is
         * validated.
         */
        @Min(1)
        @Max(5)
        private int repeat = 1;
    }

    public static void main(String[] args) throws Exception {
        // Resolves the argument against the working directory and turns it into a file URI. With
        // no argument this throws ArrayIndexOutOfBoundsException before anything is built.
        final URI directory = new File(args[0]).getAbsoluteFile().toURI();
        // There is one thread, and it is also bound as the provider's scheduler, so its tasks run
        // one after another and the empty task below queues behind any polling task submitted
        // earlier.
        final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
        // Starts as an empty set, so if no extensions configuration is ever applied the wait loop
        // below has nothing to wait for, instead of failing on null.
        final AtomicReference<Set<String>> configuredExtensions = new AtomicReference<>(Collections.<String>emptySet());
        AppLifecycleModule lifecycle = new AppLifecycleModule();

        Injector injector = Guice.createInjector(lifecycle, new ConfigurationModule(), new ExtensionsModule(),
                new UriConfigProviderModule() {
                    @Override
                    protected void configureMonitoredUris(Multibinder<URI> monitoredUriBinder) {
                        monitoredUriBinder.addBinding().toInstance(directory);
                    }

                    @Override
                    protected void configureScheduler(LinkedBindingBuilder<ScheduledExecutorService> bindScheduler) {
                        bindScheduler.toInstance(poller);
                    }
                },
                new ConfigurationClientModule() {
                    @Override
                    protected void configureListenersAndValidators() {
                        // Makes Greeting injectable from the configuration named greeting,
                        // starting from a freshly built default instance.
                        bindInjectableConfig("greeting", Greeting.class, new Greeting(), true);
                        bindConfigListener("greeting", Greeting.class).toInstance(new ConfigurationListener<Greeting>() {
                            @Override
                            public void apply(String configName, Greeting configuration) {
                                System.out.println("Applied '" + configName + "': " + configuration);
                            }
                        });
                        bindConfigListener("extensions", ExtensionsConfiguration.class).toInstance(
                                new ConfigurationListener<ExtensionsConfiguration>() {
                                    @Override
                                    public void apply(String configName, ExtensionsConfiguration configuration) {
                                        // Keeps only the extension ids, which are the keys of the
                                        // URL map. Each applied configuration replaces the whole
                                        // previous set.
                                        configuredExtensions.set(configuration.getExtensionUrls().keySet());
                                    }
                                });
                    }
                });

        // The poller runs one task at a time, so this one runs once the first polling pass is done.
        poller.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        ExtensionsMonitor monitor = injector.getInstance(ExtensionsMonitor.class);
        for (String id : configuredExtensions.get()) {
            // Waits at most 100 sleeps of 100 ms, about 10 seconds, per extension. An extension
            // still starting after that is passed over, and the printout shows whatever the
            // monitor lists then.
            for (int i = 0; i < 100 && isStarting(monitor.getExtensionState(id)); i++) {
                Thread.sleep(100);
            }
        }

        Greeting greeting = injector.getInstance(Greeting.class);
        System.out.println("Greeting: " + greeting.getText() + " (repeat " + greeting.getRepeat() + ")");
        System.out.println("Extensions: " + monitor.listExtensionIds());
        // Runs the recorded @PreDestroy methods in reverse order before the poller thread is
        // interrupted and stopped.
        lifecycle.stop();
        poller.shutdownNow();
    }

    /**
     * An extension with no state yet counts as still starting, so the wait also covers extensions
     * the monitor has not reached.
     */
    private static boolean isStarting(Optional<ExtensionState> state) {
        return !state.isPresent() || state.get() == ExtensionState.NEW || state.get() == ExtensionState.STARTING;
    }
}
