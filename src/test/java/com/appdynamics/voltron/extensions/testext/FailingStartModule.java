/*
 * Test extension whose configure always throws, so its injector cannot be built; the test expects
 * it to end FAILED.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

@ExtensionModule
public class FailingStartModule extends AbstractModule {
    @Override
    protected void configure() {
        throw new IllegalStateException("extension refuses to start");
    }
}
