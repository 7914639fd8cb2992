/*
 * Tests the configuration system end to end: writes go through bean validation and custom
 * validators, then reach listeners that are bound by modules or registered at run time. Each test
 * builds a fresh injector with a 500 ms listener timeout, and with either the direct or the
 * non-direct setting. The Db bean is the configuration type throughout, and db(port) makes its raw
 * map form.
 */
package com.appdynamics.voltron.configuration;

import com.appdynamics.voltron.AppLifecycleModule;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.Min;

import lombok.Data;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigurationTest {

    /**
     * Port must be at least 1, so db(0) is refused; the defaults 5 and "initial" are what an
     * injectable bean shows before any write.
     */
    @Data
    public static class Db {
        @Min(1)
        private int port = 5;
        private String host = "initial";
    }

    static class Recorder implements ConfigurationListener<Db> {
        /**
         * Synchronized because a listener may be called from a thread other than the test's.
         */
        final List<Db> applied = Collections.synchronizedList(new ArrayList<Db>());

        @Override
        public void apply(String configName, Db configuration) {
            applied.add(configuration);
        }
    }

    static class Failing implements ConfigurationListener<Db> {
        @Override
        public void apply(String configName, Db configuration) {
            throw new IllegalStateException("listener refuses");
        }
    }

    /**
     * Sleeps 2000 ms, four times the 500 ms timeout bound below, so it is reported as timed out;
     * it restores the interrupt flag if woken early.
     */
    static class Slow implements ConfigurationListener<Db> {
        @Override
        public void apply(String configName, Db configuration) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Raw form of a Db: for example, db(7) gives port 7 and host "h7".
     */
    static Map<String, Object> db(int port) {
        return ImmutableMap.<String, Object>of("port", port, "host", "h" + port);
    }

    private AppLifecycleModule lifecycle;

    /**
     * Keeps the new lifecycle in a field so each test can stop the injector it built last.
     */
    Injector injector(final boolean direct, final Module... modules) {
        List<Module> all = new ArrayList<>();
        lifecycle = new AppLifecycleModule();
        all.add(lifecycle);
        all.add(new ConfigurationModule(direct) {
            @Override
            protected void configureConfigurationTimeout(LinkedBindingBuilder<Long> bindTimeoutMillis) {
                bindTimeoutMillis.toInstance(500L);
            }
        });
        Collections.addAll(all, modules);
        return Guice.createInjector(all);
    }

    /**
     * Binds every given listener under the name "db" in a single client module.
     */
    static Module listening(final ConfigurationListener<Db>... listeners) {
        return new ConfigurationClientModule() {
            @Override
            protected void configureListenersAndValidators() {
                for (ConfigurationListener<Db> listener : listeners) {
                    bindConfigListener("db", Db.class).toInstance(listener);
                }
            }
        };
    }

    @Test
    public void writeReachesBoundListenerWithEitherExecutor() throws Exception {
        // Runs the same checks with direct set to true and then to false.
        for (boolean direct : new boolean[]{true, false}) {
            Recorder recorder = new Recorder();
            Injector injector = injector(direct, listening(recorder));
            ConfigurationWriter writer = injector.getInstance(ConfigurationWriter.class);

            writer.writeRawConfiguration("db", db(7));
            Db bean = new Db();
            bean.setPort(8);
            writer.writeConfiguration("db", bean);
            // No listener is bound for "other", so the recorder still holds two configurations.
            writer.writeRawConfiguration("other", db(9));

            assertEquals(2, recorder.applied.size());
            assertEquals(7, recorder.applied.get(0).getPort());
            assertEquals("h7", recorder.applied.get(0).getHost());
            assertEquals(8, recorder.applied.get(1).getPort());
            // Stopped in each iteration, since every iteration builds a new lifecycle.
            lifecycle.stop();
        }
    }

    @Test
    public void badConfigurationIsRefusedAndLeavesStateUntouched() throws Exception {
        Recorder recorder = new Recorder();
        Injector injector = injector(true, listening(recorder));
        ConfigurationWriter writer = injector.getInstance(ConfigurationWriter.class);
        ConfigurationRegistrar registrar = injector.getInstance(ConfigurationRegistrar.class);
        // The valid write with port 3 is applied, and it becomes the stored configuration.
        writer.writeRawConfiguration("db", db(3));

        try {
            // Port 0 breaks @Min(1); the message names the configuration, the property and the
            // value found.
            writer.writeRawConfiguration("db", db(0));
            fail();
        } catch (ConstraintViolationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error occurred while validating configuration [db]"));
            assertTrue(e.getMessage(), e.getMessage().contains("property 'port' must be greater than or equal to 1. Found value '0'."));
        }

        // The validator throws an IllegalStateException for port 4, and the test expects it to
        // come back wrapped in an IllegalArgumentException.
        registrar.addCustomValidator(Db.class, new CustomValidator<Db>() {
            @Override
            public void validate(String name, Db config) {
                if (config.getPort() == 4) {
                    throw new IllegalStateException("misbehaving");
                }
            }
        });
        try {
            writer.writeRawConfiguration("db", db(4));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        // Only the port-3 write reached the listener; both refused writes left it untouched.
        assertEquals(1, recorder.applied.size());
        // The stored configuration is still the last good one: a new listener is replayed port 3.
        Recorder late = new Recorder();
        registrar.addConfigurationListener("db", Db.class, late);
        assertEquals(3, late.applied.get(0).getPort());
    }

    @Test
    public void failingAndTimedOutListenersAreReportedTogether() throws Exception {
        Failing failing = new Failing();
        Slow slow = new Slow();
        Recorder recorder = new Recorder();
        Injector injector = injector(false, listening(failing, slow, recorder));
        try {
            // The three listeners fail in different ways, and the single ConfigurationException is
            // expected to report both the failed one and the timed-out one.
            injector.getInstance(ConfigurationWriter.class).writeRawConfiguration("db", db(2));
            fail();
        } catch (ConfigurationException e) {
            assertEquals(Collections.singleton(failing), e.getFailedListeners().keySet());
            assertEquals(Collections.singleton(slow), e.getTimedOutListeners());
            assertTrue(e.getMessage(), e.getMessage().contains("listener refuses"));
        }
        // The recorder was still applied, so one failing or slow listener does not stop the
        // others.
        assertEquals(1, recorder.applied.size());
        lifecycle.stop();
    }

    @Test
    public void registrarReplaysRefusesAndRemoves() throws Exception {
        Injector injector = injector(true);
        ConfigurationWriter writer = injector.getInstance(ConfigurationWriter.class);
        ConfigurationRegistrar registrar = injector.getInstance(ConfigurationRegistrar.class);
        assertFalse(writer.isAnyListenerForConfig("db"));

        Recorder recorder = new Recorder();
        registrar.addConfigurationListener("db", Db.class, recorder);
        // Nothing has been written yet, so adding a listener replays nothing to it.
        assertTrue(recorder.applied.isEmpty());
        assertTrue(writer.isAnyListenerForConfig("db"));
        writer.writeRawConfiguration("db", db(5));
        assertEquals(5, recorder.applied.get(0).getPort());

        Failing failing = new Failing();
        try {
            // Now a port-5 configuration is stored, so it is replayed to the new listener, and
            // that failure is reported as a ConfigurationException.
            registrar.addConfigurationListener("db", Db.class, failing);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getFailedListeners().containsKey(failing));
        }

        CustomValidator<Db> onlySix = new CustomValidator<Db>() {
            @Override
            public void validate(String name, Db config) {
                if (config.getPort() != 6) {
                    throw new ConstraintViolationException("not six", null);
                }
            }
        };
        try {
            // Adding a validator checks it against the stored port-5 configuration, and the
            // validator's own exception comes back unwrapped.
            registrar.addCustomValidator(Db.class, onlySix);
            fail();
        } catch (ConstraintViolationException e) {
            assertEquals("not six", e.getMessage());
        }
        // It was not added: another port is still accepted.
        writer.writeRawConfiguration("db", db(7));

        // The later port-7 write succeeded, which shows the failing listener was not kept either;
        // so after this removal no listener remains.
        registrar.removeConfigurationListener("db", Db.class, recorder);
        assertFalse(writer.isAnyListenerForConfig("db"));
        writer.writeRawConfiguration("db", db(8));
        // The recorder saw ports 5 and 7; the port-8 write came after removal.
        assertEquals(2, recorder.applied.size());
    }

    @Test
    public void injectableBeanFollowsWrites() throws Exception {
        Injector injector = injector(true, new ConfigurationClientModule() {
            @Override
            protected void configureListenersAndValidators() {
                // The test expects that, with true, both the "db"-named key and plain Db.class
                // follow writes to "db".
                bindInjectableConfig("db", Db.class, new Db(), true);
            }
        });
        Key<Db> named = Key.get(Db.class, Names.named("db"));
        // Before any write, the bean is the initial Db passed in.
        assertEquals("initial", injector.getInstance(named).getHost());
        injector.getInstance(ConfigurationWriter.class).writeRawConfiguration("db", db(9));
        assertEquals(9, injector.getInstance(named).getPort());
        assertEquals(9, injector.getInstance(Db.class).getPort());
    }

    @Test
    public void dynamicModuleRegistersAtStartAndLeavesAtStop() throws Exception {
        final Recorder recorder = new Recorder();
        final CustomValidator<Db> noTen = new CustomValidator<Db>() {
            @Override
            public void validate(String name, Db config) {
                if (config.getPort() == 10) {
                    throw new ConstraintViolationException("ten", null);
                }
            }
        };
        // Unlike the static client module, this one is expected to register its bindings when the
        // lifecycle starts and to remove them at stop.
        Injector injector = injector(true, new DynamicConfigurationClientModule() {
            @Override
            protected void configureListenersAndValidators() {
                bindConfigListener("db", Db.class).toInstance(recorder);
                bindCustomValidator(Db.class).toInstance(noTen);
                bindInjectableConfig("dyn", Db.class, new Db(), false);
            }
        });
        ConfigurationWriter writer = injector.getInstance(ConfigurationWriter.class);
        ConfigurationRegistrar registrar = injector.getInstance(ConfigurationRegistrar.class);
        writer.writeRawConfiguration("db", db(2));
        writer.writeRawConfiguration("dyn", db(3));
        assertEquals(2, recorder.applied.get(0).getPort());
        assertEquals(3, injector.getInstance(Key.get(Db.class, Names.named("dyn"))).getPort());
        try {
            // Port 10 is refused by the bound validator.
            writer.writeRawConfiguration("db", db(10));
            fail();
        } catch (ConstraintViolationException expected) {
        }

        lifecycle.stop();

        // After stop, no listener remains for either name.
        assertFalse(writer.isAnyListenerForConfig("db"));
        assertFalse(writer.isAnyListenerForConfig("dyn"));
        registrar.addConfigurationListener("db", Db.class, new Recorder());
        // Port 10 is now accepted, so the validator is gone, and the original recorder still holds
        // its single port-2 configuration.
        writer.writeRawConfiguration("db", db(10));
        assertEquals(1, recorder.applied.size());
    }
}
