/*
 * Test extension that only records "other configured" when Guice calls configure, marking that its
 * injector was built.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

@ExtensionModule
public class OtherExtensionModule extends AbstractModule {
    @Override
    protected void configure() {
        Events.EVENTS.add("other configured");
    }
}
