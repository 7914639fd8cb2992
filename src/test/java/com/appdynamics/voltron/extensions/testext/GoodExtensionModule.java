/*
 * Test extension binding an eager singleton Service whose @PostConstruct and @PreDestroy hooks add
 * "good started" and "good stopped" to Events, so the tests see when its lifecycle starts and
 * ends.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.AbstractModule;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

@ExtensionModule
public class GoodExtensionModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Service.class).asEagerSingleton();
    }

    static class Service {
        @PostConstruct
        void start() {
            Events.EVENTS.add("good started");
        }

        @PreDestroy
        void stop() {
            Events.EVENTS.add("good stopped");
        }
    }
}
