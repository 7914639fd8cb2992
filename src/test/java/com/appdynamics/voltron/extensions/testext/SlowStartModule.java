/*
 * Test extension whose configure sleeps 10 seconds, past the 2000 ms start limit the test sets, so
 * the test expects FAILED.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

@ExtensionModule
public class SlowStartModule extends AbstractModule {
    @Override
    protected void configure() {
        try {
            Thread.sleep(10_000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag if startup is interrupted during the sleep.
            Thread.currentThread().interrupt();
        }
    }
}
