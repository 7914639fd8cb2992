package com.appdynamics.voltron.extensions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Manages the lifecycle of an extension.
 */
interface ExtensionContext {
  /**
   * Starts the extension and blocks until the start up is complete.
   *
   * @param timeOut  the length of time, zero or greater
   * @param timeUnit the unit of the {@code timeOut} argument
   * @throws ExecutionException   if startup fails
   * @throws TimeoutException     if the timeout elapses
   * @throws InterruptedException if the current thread is interrupted while waiting
   */
  void startExtension(long timeOut, TimeUnit timeUnit)
      throws ExecutionException, TimeoutException, InterruptedException;

  /**
   * Stops the extension and blocks until it is stopped.
   *
   * @param timeOut  the length of time, zero or greater
   * @param timeUnit the unit of the {@code timeOut} argument
   * @throws ExecutionException   if shutdown fails
   * @throws TimeoutException     if the timeout elapses
   * @throws InterruptedException if the current thread is interrupted while waiting
   */
  void stopExtension(long timeOut, TimeUnit timeUnit)
      throws ExecutionException, TimeoutException, InterruptedException;

  /**
   * Returns the current state of the extension.
   *
   * @return the state
   */
  ExtensionState getState();
}
