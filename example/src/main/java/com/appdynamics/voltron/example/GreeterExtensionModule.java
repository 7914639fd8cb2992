package com.appdynamics.voltron.example;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

/**
 * The example's extension: the sample's extensions.json loads it from the built classes.
 */
@ExtensionModule
public class GreeterExtensionModule extends AbstractModule {
    @Override
    protected void configure() {
        System.out.println("Greeter extension is starting");
    }
}
