/*
 * Runs each test twice, once with the default Feign client and once with the Apache one, against a
 * fresh TestServer on a local port. Each test builds a Guice injector from the shared lifecycle
 * module and a TestClientModule named "items". It then looks up the FeignServiceFactory under that
 * name and creates an ItemsApi proxy from it. The module fixes the base URL, JSON mapper, a
 * header-adding interceptor, timeouts, retryer and optional proxy. The assertions therefore check
 * the client end to end: interceptors, JSON round trips, error decoding, retries, timeouts and
 * proxy credentials.
 */
package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.rest.client.TestServer.Item;
import com.appdynamics.voltron.rest.client.TestServer.ItemsApi;
import com.appdynamics.voltron.rest.client.impl.apache.ApacheClientModule;
import com.appdynamics.voltron.rest.utils.RestException;
import com.appdynamics.voltron.serialization.SimDtoSerializationModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.name.Names;

import feign.Client;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.RetryableException;
import feign.Retryer;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of a named client, run with each client implementation.
 */
@RunWith(Parameterized.class)
public class RestClientTest {
    /**
     * The name pattern puts the client name in each run's label; the constructor turns that string
     * into the apache flag.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> clients() {
        return Arrays.asList(new Object[]{"urlconn"}, new Object[]{"apache"});
    }

    /**
     * True when this run should bind the Apache client module instead of the builder's default
     * one.
     */
    private final boolean apache;
    /**
     * JUnit builds a new instance per test method, so each test gets its own server on its own
     * free port.
     */
    private final TestServer server = new TestServer();
    private final AppLifecycleModule lifecycle = new AppLifecycleModule();

    public RestClientTest(String client) {
        this.apache = client.equals("apache");
    }

    /**
     * Stops whatever the injectors registered with the lifecycle, then closes the server the
     * clients were talking to.
     */
    @After
    public void stop() {
        lifecycle.stop();
        server.close();
    }

    /**
     * Client module named "items", the same name api() uses to look up the FeignServiceFactory;
     * each override supplies one setting the tests rely on.
     */
    static class TestClientModule extends FeignClientBuilderModule {
        private final String url;
        private final boolean apache;
        private final Optional<ProxyConfig> proxy;

        TestClientModule(String url, boolean apache, Optional<ProxyConfig> proxy) {
            super("items");
            this.url = url;
            this.apache = apache;
            this.proxy = proxy;
        }

        @Override
        protected void configureBaseUrl(LinkedBindingBuilder<String> bindBaseUrl) {
            bindBaseUrl.toInstance(url);
        }

        @Override
        protected void configureObjectMapper(LinkedBindingBuilder<ObjectMapper> bindObjectMapper) {
            bindObjectMapper.toInstance(SimDtoSerializationModule.buildObjectMapper());
        }

        @Override
        protected void configureClientBuilder() {
            // The server's echo appends the X-Test header to the item name, which is how the tests
            // see that the interceptor ran: "widget" comes back as "widget intercepted".
            addRequestInterceptor().toInstance(new RequestInterceptor() {
                @Override
                public void apply(RequestTemplate template) {
                    template.header("X-Test", "intercepted");
                }
            });
        }

        @Override
        protected void configureOptions(LinkedBindingBuilder<Request.Options> bind) {
            // Feign's Request.Options takes the connect timeout and then the read timeout, in
            // milliseconds, so reads stop after 300 ms; the slow endpoint sleeps 1500 ms and
            // always trips it.
            bind.toInstance(new Request.Options(1000, 300));
        }

        @Override
        protected void configureRetryer(LinkedBindingBuilder<Retryer> bind) {
            // errorsAreDecodedAndRetried expects the busy endpoint to be hit three times under
            // this retryer.
            bind.toInstance(VoltronRetryer.createWithDefaultRetryer(10, 20, 3));
        }

        @Override
        protected void configureProxy(LinkedBindingBuilder<Optional<ProxyConfig>> bind) {
            bind.toInstance(proxy);
        }

        @Override
        protected Module buildClientImplModule(Key<Client> clientKey) {
            // Picks the Apache implementation for the "apache" run; otherwise keeps what the
            // builder module provides.
            return apache ? new ApacheClientModule(clientKey) : super.buildClientImplModule(clientKey);
        }
    }

    private ItemsApi api(Optional<ProxyConfig> proxy) {
        // Creates a new injector per call, all sharing the one lifecycle module that stop() shuts
        // down.
        Injector injector = Guice.createInjector(lifecycle, new TestClientModule(server.url(), apache, proxy));
        return injector.getInstance(Key.get(FeignServiceFactory.class, Names.named("items"))).create(ItemsApi.class);
    }

    private static Item item(String name) {
        Item item = new Item();
        item.setName(name);
        // A present note checks that Guava Optional fields survive the JSON round trip on both
        // sides.
        item.setNote(Optional.of("kept"));
        return item;
    }

    @Test
    public void namedClientSendsAndReadsJsonWithItsInterceptors() {
        Item reply = api(Optional.<ProxyConfig>absent()).echo(item("widget"));
        assertEquals("widget intercepted", reply.getName());
        // Count starts at 0 and the server adds one, so 1 shows the body was read on the server
        // and the reply decoded here.
        assertEquals(1, reply.getCount());
        assertEquals(Optional.of("kept"), reply.getNote());
    }

    @Test
    public void errorsAreDecodedAndRetried() {
        ItemsApi api = api(Optional.<ProxyConfig>absent());
        try {
            api.restError();
            fail();
        } catch (RestException e) {
            // A RestException thrown on the server comes back with its status, code and message;
            // the stack trace reads "Hidden" because TestServer's mapper is built with showing
            // turned off.
            assertEquals(409, e.getHttpStatus());
            assertEquals("CONFLICT", e.getCode());
            assertEquals("it conflicts", e.getUserMessage());
            assertEquals("Hidden", e.getServerStackTrace());
        }
        try {
            api.webError();
            fail();
        } catch (RestException e) {
            assertEquals(410, e.getHttpStatus());
            // A plain WebApplicationException has no code of its own, so it is reported under
            // UNKNOWN_WEB_EXCEPTION with its message as the user message.
            assertEquals("UNKNOWN_WEB_EXCEPTION", e.getCode());
            assertEquals("gone", e.getUserMessage());
        }
        try {
            api.boom();
            fail();
        } catch (RestException e) {
            assertEquals(500, e.getHttpStatus());
            // Any other server exception becomes a 500 with a generic message.
            assertEquals("An unexpected error occurred", e.getUserMessage());
        }
        try {
            api.plainError();
            fail();
        } catch (NonRestException e) {
            assertEquals(400, e.getResponse().status());
        }
        // BUSY_CALLS is static and shared by every run, so it is reset before counting the
        // attempts of this call.
        TestServer.BUSY_CALLS.set(0);
        try {
            api.busy();
            fail();
        } catch (RestException e) {
            assertEquals(503, e.getHttpStatus());
            // Three calls in total, the first try and two retries, after which the last 503 is
            // thrown.
            assertEquals(3, TestServer.BUSY_CALLS.get());
        }
        try {
            api.slow();
            fail();
        } catch (RetryableException e) {
            // The 1500 ms sleep outlasts the 300 ms read timeout, and the timeout surfaces as a
            // RetryableException whose cause is the SocketTimeoutException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void requestsGoThroughTheProxyWithItsCredentials() throws Exception {
        try (TestProxy proxy = new TestProxy()) {
            // Points the client at the local proxy, which forwards to the TestServer, with user
            // and pass as credentials.
            ItemsApi api = api(Optional.of(new ProxyConfig("127.0.0.1", proxy.port(),
                    Optional.of(new ProxyConfig.Auth("user", "pass", true)))));
            assertEquals("widget intercepted", api.echo(item("widget")).getName());
            // The proxy never answers 407, so the credentials had to be on the first request;
            // exactly one recorded entry shows a single request went through and carried them.
            assertEquals(Arrays.asList("Basic dXNlcjpwYXNz"), proxy.authorizations);
        }
    }
}
