package com.appdynamics.voltron.extensions;

import com.google.inject.Injector;

/**
 * Convenience base class that provides default intentional no-op implementations of the {@link ExtensionStateListener}
 * methods.
 */
public abstract class AbstractExtensionStateListener implements ExtensionStateListener {

  /**
   * Subclasses override only the callbacks they care about; every other lifecycle event is
   * deliberately ignored.
   */
  @Override
  public void extensionStarting(String extensionId) {
  }

  @Override
  public void extensionStarted(String extensionId, Injector extensionInjector) {
  }

  @Override
  public void extensionStopping(String extensionId, Injector extensionInjector) {
  }

  @Override
  public void extensionStopped(String extensionId) {
  }

  @Override
  public void extensionFailed(String extensionId, Throwable failure) {
  }
}
