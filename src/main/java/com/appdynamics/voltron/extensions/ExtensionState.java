package com.appdynamics.voltron.extensions;

/**
 * The state of {@link ExtensionContext}.
 */
public enum ExtensionState {
  /**
   * The extension has been constructed, but is not yet running.
   */
  NEW,
  /**
   * The extension is in the process of starting.
   */
  STARTING,
  /**
   * The extension is running.
   */
  STARTED,
  /**
   * The extension is in the process of stopping.
   */
  STOPPING,
  /**
   * The extension previously ran, but is not currently.
   */
  STOPPED,
  /**
   * The extension encountered an error.
   */
  FAILED
}
