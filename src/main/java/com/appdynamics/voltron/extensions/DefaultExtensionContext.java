/*
 * Drives one extension through a single start and a single stop. The constructor copies the
 * caller's modules and appends a lifecycle module plus a module that applies every bindings
 * provider. startExtension builds a Guice injector from that list on the lifecycle executor, and
 * stopExtension stops the lifecycle module the same way. Each waits on its submitted task with a
 * timeout, updates the volatile state, and notifies listeners in the calling thread. Only NEW may
 * start and only STARTED may stop, so after STOPPED or FAILED a new context is needed.
 */
package com.appdynamics.voltron.extensions;

import com.appdynamics.voltron.AppLifecycleModule;
import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of a {@link ExtensionContext} that creates an isolated {@link Injector} from the
 * extension's modules, runs the start and stop tasks on the lifecycle executor with a timeout, and emits
 * {@link ExtensionStateListener} lifecycle events.
 * <p>
 * Lifecycle methods ({@link #startExtension(long, java.util.concurrent.TimeUnit)} and
 * {@link #stopExtension(long, java.util.concurrent.TimeUnit)}) are synchronized, and listener callbacks are executed in
 * the <strong>caller threads</strong>.
 * </p>
 */
class DefaultExtensionContext implements ExtensionContext {
  private static final Logger log = LoggerFactory.getLogger(DefaultExtensionContext.class);

  /**
   * The extension ID for this context.
   */
  private final String extensionId;
  /**
   * The modules used to create the extension's injector.
   */
  private final Collection<Module> extensionModules;
  /**
   * The executor for running the start and stop tasks.
   */
  private final ExecutorService executorService;
  /**
   * The listeners notified of extension state changes.
   */
  private final Set<ExtensionStateListener> listeners;
  /**
   * The lifecycle module for this extension.
   */
  private final AppLifecycleModule lifecycleModule;
  /**
   * The current internal state of the extension.
   */
  private volatile ExtensionState state;
  /**
   * The injector for the extension, created when the extension starts.
   */
  private volatile Injector extensionInjector;

  @Inject
  DefaultExtensionContext(@Assisted String extensionId,
                          @Assisted Collection<Module> extensionModules,
                          @ExtensionLifecycleExecutor ExecutorService executorService,
                          Set<ExtensionBindingsProvider> bindingsProviders,
                          Set<ExtensionStateListener> listeners) {
    this.executorService = executorService;
    this.extensionId = extensionId;
    this.listeners = listeners;
    // Copied so that appending the two extra modules never changes the caller's collection, which
    // may be unmodifiable.
    this.extensionModules = new ArrayList<>(extensionModules);
    state = ExtensionState.NEW;
    // Kept in a field as well as in the module list because stopExtensionInternal must call stop
    // on the same instance the injector was built with.
    lifecycleModule = new AppLifecycleModule();
    this.extensionModules.add(lifecycleModule);
    // Add the module holding the bindings from all extension bindings providers.
    this.extensionModules.add(new ExtraBindingsModule(extensionId, bindingsProviders));
  }

  @Override
  public synchronized void startExtension(long timeOut, TimeUnit timeUnit) throws TimeoutException, InterruptedException
      , ExecutionException {
    log.debug("Starting extension {}", extensionId);
    // Any state other than NEW is rejected, including STOPPED, so a stopped extension cannot be
    // restarted through this context.
    if (state != ExtensionState.NEW) {
      String msg = "Failed to start " + extensionId + ". Extension is already running, being stopped, or failed.";
      throw new IllegalStateException(msg);
    }
    state = ExtensionState.STARTING;
    for (final ExtensionStateListener listener : listeners) {
      listener.extensionStarting(extensionId);
    }
    // The start runs on the executor so the caller's wait can be bounded. The pooled thread is
    // renamed only for the task's duration and restored in finally.
    final Future<?> startFuture = executorService.submit(new Runnable() {
      @Override
      public void run() {
        String currThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("ExtensionStarter-" + extensionId);
        try {
          startExtensionInternal();
        } finally {
          Thread.currentThread().setName(currThreadName);
        }
      }
    });
    try {
      log.debug("Waiting for extension {} to start.", extensionId);
      // A successful get makes the injector written by the executor thread visible here, so
      // extensionStarted receives the built injector.
      startFuture.get(timeOut, timeUnit);
      log.debug("Extension {} started.", extensionId);
      state = ExtensionState.STARTED;
      for (ExtensionStateListener listener : listeners) {
        listener.extensionStarted(extensionId, extensionInjector);
      }
    } catch (InterruptedException | TimeoutException | ExecutionException e) {
      // A timeout or interrupt can leave the task running, so it is cancelled with interruption;
      // after an ExecutionException it is already done. State is FAILED before listeners hear of
      // it, and the original exception is rethrown.
      if (!startFuture.isDone()) {
        startFuture.cancel(true);
      }
      log.debug("Extension {} failed to start.", extensionId);
      state = ExtensionState.FAILED;
      for (ExtensionStateListener listener : listeners) {
        listener.extensionFailed(extensionId, e);
      }
      throw e;
    }
  }

  @Override
  public synchronized void stopExtension(long timeOut, TimeUnit timeUnit) throws TimeoutException, ExecutionException,
      InterruptedException {
    // Stopping is a no-op unless STARTED, so repeated calls or calls after a failed start only
    // log.
    if (state != ExtensionState.STARTED) {
      log.debug("Attempted to stop extension {} when in state {}. Ignoring.", extensionId, state);
      return;
    }
    log.debug("Stopping extension {}", extensionId);
    state = ExtensionState.STOPPING;
    for (final ExtensionStateListener listener : listeners) {
      // Listeners get the injector before the stop task runs, while its bindings can still be
      // used.
      listener.extensionStopping(extensionId, extensionInjector);
    }
    final Future<?> stopFuture = executorService.submit(new Runnable() {
      @Override
      public void run() {
        String currThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("ExtensionStopper-" + extensionId);
        try {
          stopExtensionInternal();
        } finally {
          Thread.currentThread().setName(currThreadName);
        }
      }
    });

    try {
      log.debug("Waiting for extension {} to stop.", extensionId);
      stopFuture.get(timeOut, timeUnit);
      log.debug("Extension {} stopped.", extensionId);
      state = ExtensionState.STOPPED;
      for (ExtensionStateListener listener : listeners) {
        listener.extensionStopped(extensionId);
      }
    } catch (InterruptedException | TimeoutException | ExecutionException e) {
      // As with start, a timed-out stop is cancelled and ends in FAILED, so any later stop call is
      // ignored.
      if (!stopFuture.isDone()) {
        stopFuture.cancel(true);
      }
      log.debug("Extension {} failed to stop.", extensionId);
      state = ExtensionState.FAILED;
      for (ExtensionStateListener listener : listeners) {
        listener.extensionFailed(extensionId, e);
      }
      throw e;
    }
  }

  @Override
  public ExtensionState getState() {
    // Not synchronized; the volatile read lets callers observe STARTING or STOPPING while another
    // thread holds the monitor inside a lifecycle method.
    return state;
  }

  private void startExtensionInternal() {
    log.debug("Starting up extension {} within service", extensionId);
    // Every module's configure runs here on the executor thread. Any exception it throws reaches
    // the caller wrapped in an ExecutionException from the future.
    extensionInjector = Guice.createInjector(extensionModules);
    log.debug("Created extension injector for {}.", extensionId);
  }

  private void stopExtensionInternal() {
    log.debug("Stopping extension {} within service", extensionId);
    lifecycleModule.stop();
  }

  /**
   * Runs each provider against the extension's own binder during injector creation, passing the
   * extension ID so bindings can differ per extension.
   */
  private static class ExtraBindingsModule implements Module {
    private final String extensionId;
    private final Set<ExtensionBindingsProvider> bindingsProviders;

    private ExtraBindingsModule(final String extensionId, final Set<ExtensionBindingsProvider> bindingsProviders) {
      this.extensionId = extensionId;
      this.bindingsProviders = bindingsProviders;
    }

    @Override
    public void configure(Binder binder) {
      for (ExtensionBindingsProvider provider : bindingsProviders) {
        provider.configure(extensionId, binder);
      }
    }
  }

  /**
   * Assisted-inject factory: the name and modules come from the caller, and the executor,
   * providers and listeners are injected. The assisted parameters are matched to the constructor's
   * by type.
   */
  interface Factory {
    ExtensionContext create(@Assisted String name, @Assisted Collection<Module> serviceModules);
  }
}
