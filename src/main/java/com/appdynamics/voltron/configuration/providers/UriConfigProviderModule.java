/*
 * Guice template that wires UriConfigProvider and its @UriConfig-qualified inputs. The final
 * configure calls protected hooks in a fixed order, and each hook binds one input. Subclasses must
 * supply the monitored URIs. They may override the defaults: a 30,000 ms polling period, YAML then
 * JSON deserializers, MD5 hashing and a single-thread scheduler. configureAdditionalBindings adds
 * any extra bindings.
 */
package com.appdynamics.voltron.configuration.providers;

import com.appdynamics.voltron.utils.ManagedScheduledExecutorService;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UriConfigProviderModule extends AbstractModule {
   private static final Logger log = LoggerFactory.getLogger(UriConfigProviderModule.class);
   private static final long DEFAULT_POLLING_PERIOD_MILLIS = 30_000;
   private static final long DEFAULT_SHUTDOWN_TIMEOUT = 10_000;

   @Override
   protected final void configure() {
      // Eager, so the provider is created when the injector is built.
      bind(UriConfigProvider.class).asEagerSingleton();

      Multibinder<URI> monitoredUriBinder =
            Multibinder.newSetBinder(binder(), URI.class, UriConfig.class);
      configureMonitoredUris(monitoredUriBinder);

      configurePollingPeriod(bind(Long.class).annotatedWith(UriConfig.class));

      configureDeserializers(Multibinder.newSetBinder(binder(), Deserializer.class, UriConfig.class));

      configureHashFunction(bind(HashFunction.class).annotatedWith(UriConfig.class));
      configureScheduler(bind(ScheduledExecutorService.class).annotatedWith(UriConfig.class));

      configureAdditionalBindings();

      // Links to the singleton binding above, so callers of the monitor reach the same instance
      // that polls.
      bind(UriConfigMonitor.class).to(UriConfigProvider.class);
   }

   /**
    * Override to add additional bindings
    */
   protected void configureAdditionalBindings() {}

   protected void configurePollingPeriod(LinkedBindingBuilder<Long> bindPollingPeriod) {
      bindPollingPeriod.toInstance(DEFAULT_POLLING_PERIOD_MILLIS);
   }

   protected abstract void configureMonitoredUris(Multibinder<URI> monitoredUriBinder);

   protected void configureDeserializers(Multibinder<Deserializer> deserializersBinder) {
      // The default suffixes, .yml and .json, never both match one name, so their order does not
      // change which deserializer is picked.
      deserializersBinder.addBinding().to(YamlDeserializer.class);
      deserializersBinder.addBinding().to(JsonDeserializer.class);
   }

   protected void configureHashFunction(LinkedBindingBuilder<HashFunction> bindHashFunction) {
      // The hash only tells whether a file's bytes changed between polls.
      bindHashFunction.toInstance(Hashing.md5());
   }

   protected void configureScheduler(LinkedBindingBuilder<ScheduledExecutorService> bindScheduler) {
      bindScheduler.toInstance(new ManagedScheduledExecutorService() {
         @Override protected ScheduledExecutorService createDelegate() {
            // A single daemon thread, so polls never overlap and the poller does not keep the JVM
            // alive.
            return Executors.newSingleThreadScheduledExecutor(
                  new ThreadFactoryBuilder().setDaemon(true).setNameFormat("UriConfigPoller").build());
         }

         // Gives the unit, milliseconds, for the 10,000 shutdown timeout returned below.
         protected TimeUnit getTimeUnit() {
            return TimeUnit.MILLISECONDS;
         }

         protected long getShutdownTimeout() {
            return DEFAULT_SHUTDOWN_TIMEOUT;
         }

         @Override public String toString() {
            return "UriConfigPollerExecutorService";
         }
      });
   }
}
