/*
 * Drives ExtensionsMonitor through configuration written with ConfigurationWriter. Each test
 * builds an injector with the lifecycle, the configuration module, an ExtensionsModule and a state
 * listener that appends every transition to `heard`. It then writes a config that maps extension
 * ids to lists of jar URLs built from test classes. Extensions change state on their own schedule,
 * so awaitState and awaitGone poll the monitor. The static Events.EVENTS records what the
 * extension code itself did. The tests cover start, replacement and removal, a config under
 * another name that stops with the program, isolation of failing extensions, and the bridges that
 * lend extensions the program's REST client and configuration.
 */
package com.appdynamics.voltron.extensions;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.configuration.ConfigurationModule;
import com.appdynamics.voltron.configuration.ConfigurationWriter;
import com.appdynamics.voltron.extensions.bridges.configuration.ExtensionsConfigurationBridgeModule;
import com.appdynamics.voltron.extensions.bridges.rest.client.ExtensionsRestClientBridgeModule;
import com.appdynamics.voltron.extensions.testext.ConfigListeningModule;
import com.appdynamics.voltron.extensions.testext.Events;
import com.appdynamics.voltron.extensions.testext.FailingStartModule;
import com.appdynamics.voltron.extensions.testext.GoodExtensionModule;
import com.appdynamics.voltron.extensions.testext.NoDefaultConstructorModule;
import com.appdynamics.voltron.extensions.testext.NotAModule;
import com.appdynamics.voltron.extensions.testext.OtherExtensionModule;
import com.appdynamics.voltron.extensions.testext.RestCallingModule;
import com.appdynamics.voltron.extensions.testext.SlowStartModule;
import com.appdynamics.voltron.rest.client.FeignClientBuilderModule;
import com.appdynamics.voltron.rest.client.TestServer;
import com.appdynamics.voltron.serialization.SimDtoSerializationModule;
import com.appdynamics.voltron.test.utils.JarUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.binder.LinkedBindingBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExtensionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the framework appends state callbacks while the test thread reads and
     * compares the list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One lifecycle per test instance; stopping it stops everything the injector started,
     * including running extensions.
     */
    private final AppLifecycleModule lifecycle = new AppLifecycleModule();
    private ConfigurationWriter writer;
    private ExtensionsMonitor monitor;

    @Before
    public void clearEvents() {
        // EVENTS is static and outlives test instances, so without clearing it the events from
        // earlier tests would break the equality checks.
        Events.EVENTS.clear();
    }

    /**
     * Must run before configure or the await helpers, which use the writer and monitor it sets.
     * Both come from the same injector, so written configs reach the extensions module.
     */
    private void start(ExtensionsModule extensionsModule, Module... more) {
        List<Module> modules = new ArrayList<>(Arrays.asList(more));
        modules.addAll(Arrays.asList(lifecycle, new ConfigurationModule(true), extensionsModule, new AbstractModule() {
            @Override
            protected void configure() {
                ExtensionFrameworkBindingUtils.bindExtensionStateListener(binder()).toInstance(new ExtensionStateListener() {
                    @Override
                    public void extensionStarting(String extensionId) {
                        heard.add("starting " + extensionId);
                    }

                    @Override
                    public void extensionStarted(String extensionId, Injector extensionInjector) {
                        // Appends whether an injector was supplied, so "started exttrue" means a
                        // non-null injector.
                        heard.add("started " + extensionId + (extensionInjector != null));
                    }

                    @Override
                    public void extensionStopping(String extensionId, Injector extensionInjector) {
                        heard.add("stopping " + extensionId + (extensionInjector != null));
                    }

                    @Override
                    public void extensionStopped(String extensionId) {
                        heard.add("stopped " + extensionId);
                    }

                    @Override
                    public void extensionFailed(String extensionId, Throwable failure) {
                        heard.add("failed " + extensionId);
                    }
                });
            }
        }));
        Injector injector = Guice.createInjector(modules);
        writer = injector.getInstance(ConfigurationWriter.class);
        monitor = injector.getInstance(ExtensionsMonitor.class);
    }

    /**
     * Packs the given classes into name.jar and returns its file: URL string, which is the form
     * the extensionUrls lists take.
     */
    private String jar(String name, Class<?>... classes) throws Exception {
        File file = new File(folder.getRoot(), name + ".jar");
        JarUtils.createJarArchive(file, Arrays.asList(classes), Collections.<String, List<File>>emptyMap());
        return file.toURI().toURL().toString();
    }

    /**
     * The start limit varies per test and the stop limit is fixed at 2000. An invalid config makes
     * writeRawConfiguration throw ConstraintViolationException, which
     * failingExtensionsDoNotStopTheOthers relies on.
     */
    private void configure(String name, long startMillis, Map<String, ?> extensionUrls) throws Exception {
        writer.writeRawConfiguration(name, ImmutableMap.of(
                "maxExtensionStartTimeMillis", startMillis,
                "maxExtensionStopTimeMillis", 2000,
                "extensionUrls", extensionUrls));
    }

    private void awaitState(String id, ExtensionState state) throws InterruptedException {
        // Polls up to 200 times at 50 ms each (about 10 s); Optional.of(state) equals the reported
        // state only when it is present and matches.
        for (int i = 0; i < 200 && !Optional.of(state).equals(monitor.getExtensionState(id)); i++) {
            Thread.sleep(50);
        }
        assertEquals(Optional.of(state), monitor.getExtensionState(id));
    }

    private void awaitGone(String id) throws InterruptedException {
        // Waits until no state is reported, then also checks that listExtensionIds has dropped the
        // id, so both views must agree.
        for (int i = 0; i < 200 && monitor.getExtensionState(id).isPresent(); i++) {
            Thread.sleep(50);
        }
        assertFalse(monitor.listExtensionIds().contains(id));
    }

    @Test
    public void extensionStartsChangesAndStopsWithItsConfiguration() throws Exception {
        start(new ExtensionsModule());
        String good = jar("good", GoodExtensionModule.class);
        configure("extensions", 5000, ImmutableMap.of("ext", Collections.singletonList(good)));
        awaitState("ext", ExtensionState.STARTED);
        assertEquals(Collections.singleton("ext"), monitor.listExtensionIds());
        assertEquals(Arrays.asList("starting ext", "started exttrue"), heard);
        assertEquals(Collections.singletonList("good started"), Events.EVENTS);

        String other = jar("other", OtherExtensionModule.class);
        // Same id with a different jar: the expected sequence is that the old extension stops and
        // the new one starts under the same id.
        configure("extensions", 5000, ImmutableMap.of("ext", Collections.singletonList(other)));
        // Waits for the new module's configure first, because awaitState would otherwise pass at
        // once on the old extension's STARTED state.
        for (int i = 0; i < 200 && !Events.EVENTS.contains("other configured"); i++) {
            Thread.sleep(50);
        }
        awaitState("ext", ExtensionState.STARTED);
        assertEquals(Arrays.asList("good started", "good stopped", "other configured"), Events.EVENTS);
        assertEquals(Arrays.asList("starting ext", "started exttrue", "stopping exttrue", "stopped ext",
                "starting ext", "started exttrue"), heard);

        // An empty map removes every extension; the last callback must be the stop.
        configure("extensions", 5000, Collections.<String, Object>emptyMap());
        awaitGone("ext");
        assertEquals("stopped ext", heard.get(heard.size() - 1));
    }

    @Test
    public void dynamicConfigurationUnderAnotherNameStopsWithTheProgram() throws Exception {
        // The extensions config is read under the name "plugins" here, so configure writes to that
        // name.
        start(new ExtensionsModule("plugins", true));
        configure("plugins", 5000, ImmutableMap.of("ext", Collections.singletonList(jar("good", GoodExtensionModule.class))));
        awaitState("ext", ExtensionState.STARTED);

        lifecycle.stop();

        // Checked without waiting, so lifecycle.stop() is expected to finish stopping the
        // extension before it returns.
        assertEquals(Arrays.asList("good started", "good stopped"), Events.EVENTS);
        assertTrue(monitor.listExtensionIds().isEmpty());
    }

    @Test
    public void failingExtensionsDoNotStopTheOthers() throws Exception {
        start(new ExtensionsModule());
        try {
            // A start limit of 50 is refused by validation (the same empty map with 5000 is
            // accepted in the first test); fail() ensures that the exception really came.
            configure("extensions", 50, Collections.<String, Object>emptyMap());
            fail();
        } catch (ConstraintViolationException expected) {
        }
        // Expected outcomes: mixed (one jar with a non-module and a real module, one with no
        // annotated class) and nomodule end STARTED. noctor (no no-argument constructor), failing
        // (configure throws) and slow (configure sleeps 10 s against a 2000 ms limit) end FAILED.
        // good must start despite its neighbours.
        configure("extensions", 2000, ImmutableMap.<String, Object>builder()
                .put("mixed", Arrays.asList(jar("mixed", NotAModule.class, OtherExtensionModule.class),
                        jar("plain", Events.class)))
                .put("nomodule", Collections.singletonList(jar("nomodule", NotAModule.class)))
                .put("noctor", Collections.singletonList(jar("noctor", NoDefaultConstructorModule.class)))
                .put("failing", Collections.singletonList(jar("failing", FailingStartModule.class)))
                .put("slow", Collections.singletonList(jar("slow", SlowStartModule.class)))
                .put("good", Collections.singletonList(jar("good", GoodExtensionModule.class))).build());
        // Each wait allows about 10 s, enough for slow to pass its 2000 ms limit.
        awaitState("noctor", ExtensionState.FAILED);
        awaitState("failing", ExtensionState.FAILED);
        awaitState("slow", ExtensionState.FAILED);
        awaitState("mixed", ExtensionState.STARTED);
        awaitState("nomodule", ExtensionState.STARTED);
        awaitState("good", ExtensionState.STARTED);
        // containsAll, because the order in which different extensions fail is not fixed.
        assertTrue(heard.containsAll(Arrays.asList("failed noctor", "failed failing", "failed slow")));
        assertTrue(Events.EVENTS.contains("other configured"));
    }

    @Test
    public void extensionCallsTheProgramsRestClient() throws Exception {
        try (TestServer server = new TestServer()) {
            final String url = server.url();
            // The bridge exposes the program's "items" client to extensions, matching the
            // @Named("items") factory that RestCallingModule injects.
            start(new ExtensionsModule(), new ExtensionsRestClientBridgeModule(Collections.singleton("items")),
                    new FeignClientBuilderModule("items") {
                        @Override
                        protected void configureBaseUrl(LinkedBindingBuilder<String> bindBaseUrl) {
                            bindBaseUrl.toInstance(url);
                        }

                        @Override
                        protected void configureObjectMapper(LinkedBindingBuilder<ObjectMapper> bindObjectMapper) {
                            bindObjectMapper.toInstance(SimDtoSerializationModule.buildObjectMapper());
                        }
                    });
            configure("extensions", 5000, ImmutableMap.of("rest", Collections.singletonList(jar("rest", RestCallingModule.class))));
            awaitState("rest", ExtensionState.STARTED);
            // The recorded event is the name the server echoed back, captured while the extension
            // started.
            assertEquals(Collections.singletonList("from extension null"), Events.EVENTS);
        }
    }

    @Test
    public void extensionListensToConfigurationWhileItRuns() throws Exception {
        // The configuration bridge lets an extension register listeners on the program's
        // configuration.
        start(new ExtensionsModule(), new ExtensionsConfigurationBridgeModule());
        configure("extensions", 5000, ImmutableMap.of("conf", Collections.singletonList(jar("conf", ConfigListeningModule.class))));
        awaitState("conf", ExtensionState.STARTED);
        writer.writeRawConfiguration("greeting", ImmutableMap.<String, Object>of("text", "hello"));
        // Asserted straight after the write, so the listener is expected to run inside
        // writeRawConfiguration.
        assertEquals(Collections.singletonList("greeting hello"), Events.EVENTS);

        configure("extensions", 5000, Collections.<String, Object>emptyMap());
        awaitGone("conf");
        // Once the extension is gone, its listener must be unregistered: no new event appears and
        // nothing listens to "greeting" any more.
        writer.writeRawConfiguration("greeting", ImmutableMap.<String, Object>of("text", "bye"));
        assertEquals(Collections.singletonList("greeting hello"), Events.EVENTS);
        assertFalse(writer.isAnyListenerForConfig("greeting"));
    }
}
