package com.appdynamics.voltron.extensions;

import com.appdynamics.voltron.configuration.ConfigurationListener;
import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Module;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamically loads and unloads extensions based on extension configuration updates.
 */
class ExtensionManager implements ConfigurationListener<ExtensionsConfiguration>, ExtensionsMonitor {

  private static final Logger log = LoggerFactory.getLogger(ExtensionManager.class);
  /**
   * Thread safe based on concurrent hash map.
   */
  private final ConcurrentMap<String, ExtensionEntry> extensionEntries;
  private final DefaultExtensionContext.Factory extensionContextFactory;
  private final ExtensionsLoader extensionsLoader;
  private final ExecutorService executorService;

  /**
   * used for mutually excluding access to extensionEntries, maxStartTimeMillis, and maxStopTimeMillis
   */
  private final Object lock = new Object();

  /**
   * Maximum time to wait for an extension to start up, in milliseconds.
   */
  private long maxStartTimeMillis;

  /**
   * Maximum time to wait for an extension to shut down, in milliseconds.
   */
  private long maxStopTimeMillis;

  @Inject
  ExtensionManager(DefaultExtensionContext.Factory extensionContextFactory,
                   ExtensionsLoader extensionsLoader,
                   @ExtensionConfigExecutor ExecutorService executorService,
                   @ExtensionLifecycleExecutor ExecutorService extensionLifecycleExecutorService,
                   Set<ExtensionBindingsProvider> bindingsProviders,
                   Set<ExtensionStateListener> listeners) {
    this.extensionContextFactory = extensionContextFactory;
    this.extensionsLoader = extensionsLoader;
    this.executorService = executorService;
    extensionEntries = new ConcurrentHashMap<>();
    // These 5000 ms defaults apply until the first configuration arrives.
    maxStartTimeMillis = 5000;
    maxStopTimeMillis = 5000;
  }

  @Override
  public void apply(final String configName, final ExtensionsConfiguration configuration) {
    // Returns at once; starting and stopping run on the config executor, and the lock serializes
    // overlapping configurations. The future is not kept, so a failed pass is logged here.
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          internalApply(configuration);
        } catch (RuntimeException e) {
          log.error("Failed to apply extensions configuration '{}'.", configName, e);
        }
      }
    });
  }

  private void internalApply(ExtensionsConfiguration configuration) {
    // The timeouts and the remove-then-add pass are updated under one lock, so a pass always uses
    // one configuration's values.
    synchronized (lock) {
      maxStartTimeMillis = configuration.getMaxExtensionStartTimeMillis();
      maxStopTimeMillis = configuration.getMaxExtensionStopTimeMillis();
      removeStaleExtensions(configuration.getExtensionUrls());
      addNewExtensions(configuration.getExtensionUrls());
    }
  }

  /**
   * Remove any extensions that are not in the new configuration. This means removing extensions that are no longer
   * configured or extensions that are configured, but have updated JAR URLs.
   *
   * @param newExtensionUrls the extension URLs
   */
  private void removeStaleExtensions(Map<String, Set<URL>> newExtensionUrls) {
    Iterator<Map.Entry<String, ExtensionEntry>> iter = extensionEntries.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, ExtensionEntry> entry = iter.next();
      String extName = entry.getKey();
      ExtensionEntry extensionEntry = entry.getValue();
      Set<URL> oldUrls = extensionEntry.getExtensionUrls();
      Set<URL> newUrls = newExtensionUrls.get(extName);
      // newUrls is null for an extension no longer configured, which never equals the old set. An
      // extension with changed URLs is removed here and re-added by addNewExtensions in the same
      // pass.
      if (!oldUrls.equals(newUrls)) {
        log.debug("JAR URLs for extension '{}' have changed: {} != {}", extName, oldUrls, newUrls);
        ExtensionContext extensionContext = extensionEntry.getExtensionContext();
        try {
          // stopExtension returns normally for a FAILED context, so such an entry is dropped. If
          // the stop throws, the entry stays, and addNewExtensions skips that name until a later
          // pass.
          extensionContext.stopExtension(maxStopTimeMillis, TimeUnit.MILLISECONDS);
          // It's a concurrent map.
          iter.remove();
        } catch (ExecutionException | TimeoutException e) {
          log.warn("Failed to stop extension {}.", extName, e);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and abandons the rest of this pass.
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Add extensions to the running set.
   *
   * @param newExtensionUrls the extension URLs
   */
  private void addNewExtensions(Map<String, Set<URL>> newExtensionUrls) {
    for (Map.Entry<String, Set<URL>> urls : newExtensionUrls.entrySet()) {
      String extName = urls.getKey();
      if (!extensionEntries.containsKey(extName)) {
        log.debug("Found new/updated extension '{}' with URLs: {}", extName, urls);
        final Set<URL> newUrls = newExtensionUrls.get(extName);
        // The modules are loaded from the JARs while the extension's injector is made, so a JAR
        // that cannot be loaded fails this extension alone.
        Module extModules = new Module() {
          @Override
          public void configure(Binder binder) {
            for (Module module : extensionsLoader.loadModulesFromJars(newUrls)) {
              binder.install(module);
            }
          }
        };
        ExtensionContext extensionContext = extensionContextFactory.create(extName, Collections.singleton(extModules));
        try {
          // The entry is stored before starting, so a failed start remains visible as FAILED. It
          // is not retried until its URLs change.
          ExtensionEntry entry = new ExtensionEntry(extensionContext, new HashSet<>(newUrls));
          extensionEntries.put(extName, entry);
          extensionContext.startExtension(maxStartTimeMillis, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | ExecutionException | TimeoutException e) {
          // Log and continue so that one failing extension does not affect the others.
          log.warn("Failed to start extension {}.", extName, e);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
      }
    }
  }

  @PreDestroy
  void stop() {
    synchronized (lock) {
      // An empty map makes every entry stale, so all extensions are stopped. Entries whose stop
      // throws remain in the map.
      removeStaleExtensions(Collections.<String, Set<URL>>emptyMap());
    }
  }

  @Override
  public Optional<ExtensionState> getExtensionState(String extensionId) {
    // Read without the lock, so a state seen during a configuration pass may change immediately.
    ExtensionEntry entry = extensionEntries.get(extensionId);
    if (entry != null) {
      return Optional.of(entry.getExtensionContext().getState());
    }
    return Optional.absent();
  }

  @Override
  public Set<String> listExtensionIds() {
    synchronized (lock) {
      // A snapshot taken under the lock, so it never shows a half-applied configuration.
      return Collections.unmodifiableSet(new HashSet<>(extensionEntries.keySet()));
    }
  }

  /**
   * Lombok generates the getters, equals, hashCode and the constructor taking both final fields.
   */
  @Data
  private static class ExtensionEntry {
    private final ExtensionContext extensionContext;
    private final Set<URL> extensionUrls;
  }
}
