package com.appdynamics.voltron.extensions;

import com.google.inject.Injector;

/**
 * An interface for listening to extension lifecycle events. The callbacks are invoked in the thread that starts or
 * stops the extension.
 */
public interface ExtensionStateListener {
  /**
   * The extension is starting.
   *
   * @param extensionId the name of the extension
   */
  void extensionStarting(String extensionId);

  /**
   * The extension successfully started.
   *
   * @param extensionId       the name of the extension
   * @param extensionInjector the injector for the extension
   */
  void extensionStarted(String extensionId, Injector extensionInjector);

  /**
   * Triggered before stopping the extension, while its {@code injector} is still available.
   *
   * @param extensionId       the name of the extension
   * @param extensionInjector the injector for the extension
   */
  void extensionStopping(String extensionId, Injector extensionInjector);

  /**
   * The extension successfully stopped and is cleaned up.
   *
   * @param extensionId the name of the extension
   */
  void extensionStopped(String extensionId);

  /**
   * The extension has failed.
   *
   * @param extensionId the name of the extension
   * @param failure     the exception that caused the extension to fail, not null
   */
  void extensionFailed(String extensionId, Throwable failure);
}
