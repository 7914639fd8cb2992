/*
 * Polls a set of URIs on a scheduled executor and turns changed files into named raw
 * configuration. Each pass holds one lock and expands file-scheme URIs into everything beneath
 * them. It then picks the first deserializer that accepts the file name and hashes the bytes. Only
 * when that hash differs from the one last stored for the URI is the map parsed and written under
 * the file's base name. Adding a URI processes it at once; removing one only drops it from later
 * passes.
 */
package com.appdynamics.voltron.configuration.providers;

import com.appdynamics.voltron.configuration.ConfigurationException;
import com.appdynamics.voltron.configuration.ConfigurationWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.validation.ConstraintViolationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors a number of files/URIs for configuration (YAML and JSON by default)
 *
 * All files/URIs are polled to see if they have changed, and then if they have changed the new file is read and
 * applied as new configuration
 */
class UriConfigProvider implements UriConfigMonitor {
   private static final Logger log = LoggerFactory.getLogger(UriConfigProvider.class);
   /**
    * Monitor for monitoredUris and future. checkTargets holds it for a whole pass, so add and
    * remove calls wait until a running pass finishes.
    */
   private final Object lock = new Object[0];
   private final ConfigurationWriter configurationWriter;
   // guarded by lock
   @VisibleForTesting
   private final Set<URI> monitoredUris;
   private final long pollingPeriodMillis;
   private final Set<Deserializer> deserializers;
   private final ScheduledExecutorService pollingService;
   private final HashFunction hashFunction;
   /**
    * Last content hash per file URI. A URI with no entry counts as changed, so its first
    * successful read is always applied.
    */
   private final Map<URI, HashCode> configFileHashCodes;

   // guarded by lock
   private ScheduledFuture<?> future;

   @Inject
   private UriConfigProvider(ConfigurationWriter configurationWriter,
                            @UriConfig ScheduledExecutorService pollingService,
                            @UriConfig Set<URI> monitoredUris,
                            @UriConfig Long pollingPeriodMillis,
                            @UriConfig HashFunction hashFunction,
                            @UriConfig Set<Deserializer> deserializers) {
      this.configurationWriter = configurationWriter;
      this.pollingService = pollingService;
      // Copied so that add and remove change this provider's own set, not the injected one.
      this.monitoredUris = new HashSet<>(monitoredUris);
      this.pollingPeriodMillis = pollingPeriodMillis;
      this.hashFunction = hashFunction;
      this.deserializers = deserializers;

      configFileHashCodes = new ConcurrentHashMap<>();
   }

   @PostConstruct
   private void start() {
      synchronized (lock) {
         if (future == null) {
            // Initial delay 0 runs the first pass immediately; later passes start
            // pollingPeriodMillis after the previous one ends.
            future = pollingService.scheduleWithFixedDelay(new Runnable() {
               @Override
               public void run() {
                  try {
                     checkTargets();
                  } catch (InterruptedException e) {
                     // An interrupt ends polling by shutting the executor down. Other exceptions
                     // are only logged, because one escaping would stop every later run of a
                     // fixed-delay task.
                     pollingService.shutdown();
                  } catch (Exception e) {
                     log.warn("Could not check URIs for configuration", e);
                  }
               }
            }, 0, pollingPeriodMillis, TimeUnit.MILLISECONDS);
         }

      }
   }

   @PreDestroy
   private void stop() {
      synchronized (lock) {
         if (future != null) {
            // Passing true interrupts a pass in progress.
            future.cancel(true);
            future = null;
         }
      }
   }

   private void checkTargets() throws InterruptedException {
      synchronized (lock) {
         for (URI uri : monitoredUris) {
            processUri(uri);
         }
      }
   }

   private void processUri(URI uri) throws InterruptedException {
      // A file URI for a directory is expanded into every entry below it; for a single file the
      // traversal yields just that file.
      if (uri.getScheme().startsWith("file")) {
         for (URI fileUri : getFileUris(uri)) {
            processFileUri(fileUri);
         }
      } else {
         processFileUri(uri);
      }
   }

   private Iterable<URI> getFileUris(URI fileUri) {
      // Post-order traversal also returns directories and the root itself; these are skipped
      // unless a deserializer accepts their names.
      return Files.fileTreeTraverser().postOrderTraversal(new File(fileUri))
                  .transform(new Function<File, URI>() {
                     @Override
                     public URI apply(File input) {
                        return input.toURI();
                     }
                  });
   }

   private void processFileUri(URI uri) throws InterruptedException {
      log.debug("Checking uri {} to see if it is readable.", uri);
      for (Deserializer deserializer : deserializers) {
         // An opaque URI such as jar:file:/a.jar!/conf/db.json has no path, so the name is taken
         // from its scheme-specific part, giving db.json.
         if (deserializer.accepts(FilenameUtils.getName(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath()))) {
            log.debug("Processing uri {} with {}", uri, deserializer);

            byte[] data;
            try {
               data = Resources.toByteArray(uri.toURL());
               HashCode hashCode = hashFunction.hashBytes(data);
               HashCode prevHashCode = configFileHashCodes.get(uri);
               if (prevHashCode == null || !prevHashCode.equals(hashCode)) {
                  log.debug("File {} has changed contents.", uri);
                  writeConfig(deserializer, data, uri);
                  // Stored after writeConfig returns, including when the write failed and was
                  // logged there. Unchanged bad content is therefore not retried until it changes.
                  // An InterruptedException skips this step.
                  configFileHashCodes.put(uri, hashCode);
               }
            } catch (IOException e) {
               log.warn("Could not read file " + uri + ". Ignoring", e);
            }
            // The first accepting deserializer ends the search, even when reading failed.
            return;
         } else {
            log.trace("Deserializer {} does not accept {}.", deserializer, uri);
         }
      }

   }

   @SuppressWarnings("unchecked")
   private void writeConfig(Deserializer deserializer, byte[] data, URI uri) throws InterruptedException {
      try {
         Map<String, Object> map = deserializer.deserialize(data);
         // The base name becomes the configuration name: /etc/app/server.yml is written as
         // "server".
         String configName = FilenameUtils.getBaseName(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath());

         try {
            configurationWriter.writeRawConfiguration(configName, map);
         } catch (ConfigurationException | ConstraintViolationException | IllegalArgumentException e) {
            log.warn("Could not apply configuration " + map + " from " + configName, e);
         }

      } catch (IOException e) {
         log.warn("Could not deserialize configuration at " + uri, e);
      }
   }

   @Override
   public void addUriToMonitorForConfigFiles(URI uri) {
      synchronized (lock) {
         if (!monitoredUris.contains(uri)) {
            log.debug("Added URI {} to monitor.", uri);
            monitoredUris.add(uri);

            try {
               log.debug("Processing new URI {}", uri);
               // Processed at once instead of waiting for the next poll. An interrupt is logged
               // and the thread's interrupt flag restored.
               processUri(uri);
               log.debug("Processed new URI {}", uri);
            } catch (InterruptedException e) {
               log.debug("Interrupted while processing uri " + uri, e);
               Thread.currentThread().interrupt();
            }
         }
      }
   }

   @Override
   public void removeUriToMonitorForConfigFiles(URI uri) {
      synchronized (lock) {
         monitoredUris.remove(uri);
      }
   }

   Set<URI> getMonitoredUris() {
      return monitoredUris;
   }

}
