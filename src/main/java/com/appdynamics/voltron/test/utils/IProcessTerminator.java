package com.appdynamics.voltron.test.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Implementations only start termination; callers that need the process gone must wait for it
 * themselves, for example with Process.waitFor.
 */
public interface IProcessTerminator {
	/**
     * Terminates the process {@code proc}. Note that by the time this method
     * returns, the process may or may not have actually terminated. The caller
     * is responsible for making sure that the process terminates.
     *
     * @param proc the process to terminate.
     * @throws InterruptedException if the thread is interrupted while waiting
     * for the kill command to return.
     * @throws ExecutionException if there is an error issuing a native
     * kill command to kill the process.
     * @throws TimeoutException if waiting for the process to terminate times
     * out.
     */
    public void terminateProcess(Process proc) 
        throws InterruptedException, ExecutionException, TimeoutException;
}
