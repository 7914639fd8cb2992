/*
 * Runs the URI configuration provider end to end. Each test builds a Guice injector whose
 * listeners file every applied Map under its config name in the shared `applied` multimap, and
 * whose validator rejects any config holding a "refused" key. A provider module watches the given
 * URIs with a polling period of 50. Because configs are applied on the provider's side rather than
 * in the test method, the tests either poll with waitFor or sleep before counting what arrived.
 * The first test watches a directory tree from start to stop; the second adds and removes HTTP,
 * jar and file URIs at run time through UriConfigMonitor.
 */
package com.appdynamics.voltron.configuration.providers;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.configuration.ConfigurationClientModule;
import com.appdynamics.voltron.configuration.ConfigurationListener;
import com.appdynamics.voltron.configuration.ConfigurationModule;
import com.appdynamics.voltron.configuration.CustomValidator;
import com.appdynamics.voltron.test.utils.JarUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.ConstraintViolationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UriConfigProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts validator refusals. The first test expects exactly one refusal after many polls,
     * which shows that a rejected file is tried once and not retried on each poll.
     */
    private final AtomicInteger validations = new AtomicInteger();
    /**
     * Synchronized because listeners write while the test thread reads. LinkedListMultimap keeps
     * each name's configs in apply order, so index 0 is the first application and index 1 the
     * second.
     */
    private final ListMultimap<String, Map> applied = Multimaps.synchronizedListMultimap(LinkedListMultimap.<String, Map>create());

    /**
     * Files each applied configuration under the given name, which is the key the tests look up;
     * the configName the framework passes is ignored.
     */
    private ConfigurationListener<Map> recorder(final String name) {
        return new ConfigurationListener<Map>() {
            @Override
            public void apply(String configName, Map configuration) {
                applied.put(name, configuration);
            }
        };
    }

    /**
     * Builds the injector that is shared by both tests; the var-args URIs become the initial
     * monitored set, which is empty when none are passed.
     */
    private Injector start(AppLifecycleModule lifecycle, final URI... uris) {
        return Guice.createInjector(lifecycle, new ConfigurationModule(true), new ConfigurationClientModule() {
            @Override
            protected void configureListenersAndValidators() {
                // Each name matches the base name of a file the tests write (app.yml,
                // sub/other.json, packed.yml and so on); a config with any other name would have
                // no listener here.
                for (String name : new String[]{"app", "other", "broken", "invalid", "remote", "packed"}) {
                    bindConfigListener(name, Map.class).toInstance(recorder(name));
                }
                bindCustomValidator(Map.class).toInstance(new CustomValidator<Map>() {
                    @Override
                    public void validate(String name, Map config) {
                        // Increments before throwing, so the counter records attempts even though
                        // the config is rejected with ConstraintViolationException.
                        if (config.containsKey("refused")) {
                            validations.incrementAndGet();
                            throw new ConstraintViolationException("refused", null);
                        }
                    }
                });
            }
        }, new UriConfigProviderModule() {
            @Override
            protected void configureMonitoredUris(Multibinder<URI> monitoredUriBinder) {
                for (URI uri : uris) {
                    monitoredUriBinder.addBinding().toInstance(uri);
                }
            }

            @Override
            protected void configurePollingPeriod(LinkedBindingBuilder<Long> bindPollingPeriod) {
                bindPollingPeriod.toInstance(50L);
            }
        });
    }

    /**
     * Polls up to 100 times at 50 ms each (about 5 s) until at least count configs arrived for the
     * name, then asserts exactly count, so an extra application also fails the test. Returns the
     * live list; for example, waitFor("app", 2) after the rewrite returns the first and second
     * configs in order.
     */
    private List<Map> waitFor(String name, int count) throws InterruptedException {
        for (int i = 0; i < 100 && applied.get(name).size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, applied.get(name).size());
        return applied.get(name);
    }

    /**
     * createParentDirs lets nested paths such as sub/other.json be written into a fresh temporary
     * folder.
     */
    private static void write(File file, String text) throws Exception {
        Files.createParentDirs(file);
        Files.write(text, file, Charsets.UTF_8);
    }

    @Test
    public void directoryTreeIsPolledFromStartToStop() throws Exception {
        // Two valid files, one with a YAML syntax error and one that parses but fails the
        // validator; the file under sub/ shows that the tree is searched below the root.
        File app = new File(folder.getRoot(), "app.yml");
        write(app, "port: 1\n");
        write(new File(folder.getRoot(), "sub/other.json"), "{\"port\": 2}");
        write(new File(folder.getRoot(), "broken.yml"), "port: [unclosed\n");
        write(new File(folder.getRoot(), "sub/invalid.yml"), "refused: true\n");
        AppLifecycleModule lifecycle = new AppLifecycleModule();
        start(lifecycle, folder.getRoot().toURI());

        // The YAML integer must come back as an Integer equal to 1, because assertEquals here
        // compares the boxed values with equals.
        assertEquals(1, waitFor("app", 1).get(0).get("port"));
        assertEquals(2, waitFor("other", 1).get(0).get("port"));

        // New bytes, so the next poll is expected to apply port 3 as the second "app" entry.
        write(app, "port: 3\n");
        assertEquals(3, waitFor("app", 2).get(1).get("port"));
        // Gives the provider several polling periods in which to reapply files, which the counts
        // below then rule out.
        Thread.sleep(300);
        // Unchanged bytes are not applied again; the broken and the refused file never are, and the
        // refused one is not tried again.
        assertEquals(2, applied.get("app").size());
        assertEquals(1, applied.get("other").size());
        assertTrue(applied.get("broken").isEmpty());
        assertTrue(applied.get("invalid").isEmpty());
        assertEquals(1, validations.get());

        // After the lifecycle stops, a rewrite followed by a 300 ms wait must leave "app" at two
        // entries, so polling has ended.
        lifecycle.stop();
        write(app, "port: 4\n");
        Thread.sleep(300);
        assertEquals(2, applied.get("app").size());
    }

    @Test
    public void urisAddedAndRemovedAtRunTime() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.yml", exchange -> {
            byte[] body = "port: 5\n".getBytes(Charsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AppLifecycleModule lifecycle = new AppLifecycleModule();
        try {
            Injector injector = start(lifecycle);
            UriConfigMonitor monitor = injector.getInstance(UriConfigMonitor.class);

            // No waitFor follows, so the assertion expects the add call to fetch and apply the
            // config before it returns.
            monitor.addUriToMonitorForConfigFiles(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.yml"));
            assertEquals(5, applied.get("remote").get(0).get("port"));

            File packed = new File(folder.getRoot(), "packed.yml");
            write(packed, "port: 8\n");
            File jar = new File(folder.getRoot(), "conf.jar");
            // Packs packed.yml under a "conf" entry; the jar: URI with !/conf/packed.yml addresses
            // that entry, and its base name gives the config name "packed".
            JarUtils.createJarArchive(jar, Collections.<Class<?>>emptyList(),
                    ImmutableMap.of("conf", Collections.singletonList(packed)));
            monitor.addUriToMonitorForConfigFiles(URI.create("jar:" + jar.toURI() + "!/conf/packed.yml"));
            assertEquals(8, applied.get("packed").get(0).get("port"));

            File app = new File(folder.getRoot(), "app.yml");
            write(app, "port: 6\n");
            monitor.addUriToMonitorForConfigFiles(app.toURI());
            assertEquals(6, applied.get("app").get(0).get("port"));

            // After removal, the rewrite must not produce a second "app" application, even though
            // polling continues for the other URIs.
            monitor.removeUriToMonitorForConfigFiles(app.toURI());
            write(app, "port: 7\n");
            Thread.sleep(300);
            assertEquals(1, applied.get("app").size());
        } finally {
            // Runs even when an assertion fails, so polling and the HTTP server's listener end
            // with the test.
            lifecycle.stop();
            server.stop(0);
        }
    }
}
