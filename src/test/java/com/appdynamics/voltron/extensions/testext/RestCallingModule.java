/*
 * Eager singleton Caller is built with the extension's injector. After field injection, its
 * @PostConstruct sends an item named "from extension" through an ItemsApi client from the injected
 * factory and records the returned name in Events.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.appdynamics.voltron.rest.client.FeignServiceFactory;
import com.appdynamics.voltron.rest.client.TestServer;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import javax.annotation.PostConstruct;

/**
 * Calls the REST client named "items" that the program hands to its extensions.
 */
@ExtensionModule
public class RestCallingModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Caller.class).asEagerSingleton();
    }

    static class Caller {
        /**
         * The name must match the one given to the bridge and the client builder in the test.
         */
        @Inject
        @Named("items")
        FeignServiceFactory factory;

        @PostConstruct
        void call() {
            TestServer.Item item = new TestServer.Item();
            item.setName("from extension");
            Events.EVENTS.add(factory.create(TestServer.ItemsApi.class).echo(item).getName());
        }
    }
}
