/*
 * Test extension whose only constructor takes a String, so it cannot be created without arguments;
 * the test expects FAILED.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

@ExtensionModule
public class NoDefaultConstructorModule extends AbstractModule {
    public NoDefaultConstructorModule(String name) {
    }

    @Override
    protected void configure() {
    }
}
