/*
 * The constructor starts the server on a free port for each test. Its single handler records the
 * Authorization header plus the request body (gunzipped when needed), tracks the peak number of
 * concurrent requests, and holds /wait for 300 ms. api() builds a Feign client named "raw" with
 * gzip enabled, backed by an Apache client module with preemptive basic credentials, a small
 * connection pool and a connection cleaner that runs on cleanerPool. The lifecycle and server are
 * shut down after each test.
 */
package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.rest.client.impl.apache.ApacheClientModule;
import com.appdynamics.voltron.rest.client.impl.apache.AuthInfo;
import com.appdynamics.voltron.rest.client.impl.apache.ConnectionCleanerConfig;
import com.appdynamics.voltron.rest.client.impl.apache.ConnectionManagerConfig;
import com.appdynamics.voltron.rest.client.impl.apache.PreemptiveBasicAuthScheme;
import com.appdynamics.voltron.utils.ManagedScheduledExecutorService;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import feign.Client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Apache client's own settings, against a plain HTTP server on 127.0.0.1 that records what it got.
 */
public class ApacheClientTest {
    /**
     * Both paths reach the server's single "/" context, which tells them apart only by checking
     * for /wait.
     */
    @Path("/")
    public interface RawApi {
        @POST
        @Path("/echo")
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        Map<String, Object> echo(Map<String, Object> body);

        @GET
        @Path("/wait")
        @Produces(MediaType.APPLICATION_JSON)
        Map<String, Object> waitAWhile();
    }

    /**
     * Copy-on-write because server threads add entries while the test thread reads them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * running counts requests currently inside the handler; mostRunning keeps the peak, for
     * example 2 if two calls overlapped.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostRunning = new AtomicInteger();
    private final AppLifecycleModule lifecycle = new AppLifecycleModule();
    /**
     * The cleaner's executor; the test inspects its queue to see the cleaner task scheduled and
     * then removed on stop.
     */
    private final ScheduledThreadPoolExecutor cleanerPool = new ScheduledThreadPoolExecutor(1);
    private final HttpServer server;

    public ApacheClientTest() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the server serve overlapping requests, so any serialisation the test
        // sees comes from the client's pool, not from the server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mostRunning.set(Math.max(mostRunning.get(), running.incrementAndGet()));
                InputStream body = exchange.getRequestBody();
                // Gzipped request bodies are unpacked so that the recorded body reads as plain
                // JSON either way.
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                // Each record is "<Authorization header> <body>"; a request without the header
                // records "null" first.
                received.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(ByteStreams.toByteArray(body), Charsets.UTF_8));
                // Holding /wait for 300 ms ensures that a second call would overlap the first if
                // the client allowed two connections at once.
                if (exchange.getRequestURI().getPath().equals("/wait")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Decremented before replying, so the count covers only the time spent in the
                // handler.
                running.decrementAndGet();
                byte[] reply = "{\"ok\":true}".getBytes(Charsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping the lifecycle shuts down what the client injector started, including the
        // cleaner executor, before the server goes away.
        lifecycle.stop();
        server.stop(0);
    }

    /**
     * Builds a new injector on the shared lifecycle each time it is called and returns a RawApi
     * proxy from the "raw" factory.
     */
    private RawApi api() {
        final int port = server.getAddress().getPort();
        Module client = new FeignClientBuilderModule("raw") {
            @Override
            protected void configureBaseUrl(LinkedBindingBuilder<String> bindBaseUrl) {
                bindBaseUrl.toInstance("http://127.0.0.1:" + port);
            }

            @Override
            protected void configureGzipCompression(LinkedBindingBuilder<Boolean> bindGzipEnabled) {
                bindGzipEnabled.toInstance(true);
            }

            @Override
            protected Module buildClientImplModule(Key<Client> clientKey) {
                return new ApacheClientModule(clientKey) {
                    @Override
                    protected void configureAuth(Multibinder<AuthInfo> authInfoMultibinder) {
                        // Credentials are scoped to the test server's host and port, so they apply
                        // to every request this client sends.
                        authInfoMultibinder.addBinding().toInstance(new AuthInfo(new AuthScope("127.0.0.1", port),
                                PreemptiveBasicAuthScheme.forWww(), new UsernamePasswordCredentials("user", "pass"), true));
                    }

                    @Override
                    protected void configureConnectionManager(LinkedBindingBuilder<ConnectionManagerConfig> bind) {
                        // The pool limits here are what the concurrency test checks: it expects
                        // only one request in the handler at a time.
                        bind.toInstance(new ConnectionManagerConfig(1, 1));
                    }

                    @Override
                    protected void configureConnectionCleaner(LinkedBindingBuilder<ConnectionCleanerConfig> bind) {
                        bind.toInstance(new ConnectionCleanerConfig(60_000, 60_000));
                    }

                    @Override
                    protected void configureScheduledExecutorService(LinkedBindingBuilder<ScheduledExecutorService> bindExecutor) {
                        // Wraps cleanerPool so the test can observe it. getShutdownTimeout is read
                        // in the unit getTimeUnit returns, which makes it 100 ms.
                        bindExecutor.toInstance(new ManagedScheduledExecutorService() {
                            @Override
                            protected ScheduledExecutorService createDelegate() {
                                return cleanerPool;
                            }

                            @Override
                            protected TimeUnit getTimeUnit() {
                                return TimeUnit.MILLISECONDS;
                            }

                            @Override
                            protected long getShutdownTimeout() {
                                return 100;
                            }
                        });
                    }
                };
            }
        };
        return Guice.createInjector(lifecycle, client)
                .getInstance(Key.get(FeignServiceFactory.class, Names.named("raw"))).create(RawApi.class);
    }

    @Test
    public void gzipAndPreemptiveCredentialsOnTheFirstRequest() {
        assertEquals(true, api().echo(ImmutableMap.<String, Object>of("a", 1)).get("ok"));
        // The server never answers with a 401 challenge, so the header on the very first request
        // shows the credentials were sent preemptively; the body arrives as {"a":1} after
        // un-gzipping.
        assertEquals("Basic dXNlcjpwYXNz {\"a\":1}", received.get(0));
    }

    @Test
    public void poolSizeAndCleanerFollowTheirConfiguration() throws Exception {
        final RawApi api = api();
        // Building the client has scheduled exactly one cleaner task.
        assertEquals(1, cleanerPool.getQueue().size());
        ExecutorService callers = Executors.newFixedThreadPool(2);
        List<Future<Map<String, Object>>> calls = new CopyOnWriteArrayList<>();
        // Two calls from two threads at once, each held 300 ms by the server.
        for (int i = 0; i < 2; i++) {
            calls.add(callers.submit(api::waitAWhile));
        }
        for (Future<Map<String, Object>> call : calls) {
            assertEquals(true, call.get().get("ok"));
        }
        callers.shutdown();
        // One connection per route: the second call waited for the first.
        assertEquals(1, mostRunning.get());

        lifecycle.stop();
        // Stopping the lifecycle must shut down the cleaner pool and remove its pending task,
        // checked straight after stop returns.
        assertTrue(cleanerPool.isShutdown());
        assertEquals(0, cleanerPool.getQueue().size());
    }
}
