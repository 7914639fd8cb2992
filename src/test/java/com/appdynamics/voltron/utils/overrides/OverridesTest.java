/*
 * Tests annotation-driven overriding of configuration fields, both when the configuration is first
 * injected and after raw values are written through ConfigurationWriter. Values come from system
 * properties, environment variables and blank fallbacks, and regex validation refuses bad
 * patterns. The injector combines the lifecycle, overrider and configuration modules and binds a
 * Settings instance named "settings". System properties set by a test are cleared afterwards, and
 * the last two tests call DefaultOverrider directly.
 */
package com.appdynamics.voltron.utils.overrides;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.configuration.ConfigurationClientModule;
import com.appdynamics.voltron.configuration.ConfigurationModule;
import com.appdynamics.voltron.configuration.ConfigurationWriter;
import com.appdynamics.voltron.utils.OptionalProvider;
import com.appdynamics.voltron.utils.annotations.FollowObject;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.name.Names;

import java.util.Collections;

import lombok.Data;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OverridesTest {

    @Data
    public static class Inner {
        @OverrideBySystemProperty("voltron.test.inner")
        private long size = 1;
    }

    @Data
    public static class Settings {
        /**
         * The test never sets the first key, so the value comes from the second key,
         * "voltron.test.name".
         */
        @OverrideBySystemProperty({"voltron.test.unset", "voltron.test.name"})
        private String name = "plain";
        /**
         * The first variable is left unset, so home is expected to equal the process's HOME value.
         */
        @OverrideByEnvironmentVariable({"VOLTRON_TEST_UNSET", "HOME"})
        private String home;
        @OverrideIfBlank("fallback")
        private String blank;
        /**
         * Both a written value and a property override of this field must compile as a regex.
         */
        @RegexValidation
        @OverrideBySystemProperty("voltron.test.pattern")
        private String pattern = "a+";
        @FollowObject
        private Inner inner = new Inner();
    }

    /**
     * Clears the properties after each test so that overrides do not leak into later tests in the
     * same JVM.
     */
    @After
    public void clearProperties() {
        System.clearProperty("voltron.test.name");
        System.clearProperty("voltron.test.inner");
        System.clearProperty("voltron.test.pattern");
    }

    private Injector injector() {
        return Guice.createInjector(new AppLifecycleModule(), new OverriderModule(), new ConfigurationModule(true) {
            @Override
            protected void configureOverrider(LinkedBindingBuilder<Optional<Overrider>> bindOverrider) {
                // Binding the overrider through OptionalProvider makes Optional<Overrider>
                // present, so the configuration module applies overrides.
                bindOverrider.toProvider(new TypeLiteral<OptionalProvider<Overrider>>() {
                });
            }
        }, new ConfigurationClientModule() {
            @Override
            protected void configureListenersAndValidators() {
                bindInjectableConfig("settings", Settings.class, new Settings(), false);
            }
        });
    }

    @Test
    public void annotatedFieldsChangeInitialAndWrittenConfiguration() throws Exception {
        // The properties are set before the injector is built, so the first injected Settings
        // already carries them.
        System.setProperty("voltron.test.name", "from-property");
        System.setProperty("voltron.test.inner", "42");
        Injector injector = injector();
        Key<Settings> key = Key.get(Settings.class, Names.named("settings"));

        Settings initial = injector.getInstance(key);
        assertEquals("from-property", initial.getName());
        assertEquals(System.getenv("HOME"), initial.getHome());
        assertEquals("fallback", initial.getBlank());
        assertEquals(42, initial.getInner().getSize());

        // The written "written" loses to the name property, non-blank "given" is kept over the
        // fallback, and "b*" is used because no pattern property is set yet.
        injector.getInstance(ConfigurationWriter.class).writeRawConfiguration("settings",
                ImmutableMap.<String, Object>of("name", "written", "blank", "given", "pattern", "b*"));
        Settings written = injector.getInstance(key);
        assertEquals("from-property", written.getName());
        assertEquals("given", written.getBlank());
        assertEquals("b*", written.getPattern());
        assertEquals(42, written.getInner().getSize());

        try {
            injector.getInstance(ConfigurationWriter.class).writeRawConfiguration("settings",
                    ImmutableMap.<String, Object>of("pattern", "(unclosed"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("pattern"));
        }
        // The rejected write left the last valid pattern in place.
        assertEquals("b*", injector.getInstance(key).getPattern());

        // Here the property override itself is an invalid regex. The valid written "c" is replaced
        // by it and the write fails, so validation runs on the overridden value.
        System.setProperty("voltron.test.pattern", "(unclosed");
        try {
            injector.getInstance(ConfigurationWriter.class).writeRawConfiguration("settings",
                    ImmutableMap.<String, Object>of("pattern", "c"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("pattern"));
        }
    }

    @Test
    public void defaultOverriderConvertsSupportedTypesAndRefusesOthers() {
        assertEquals(7L, DefaultOverrider.deserialize(long.class, "7"));
        assertEquals(7, DefaultOverrider.deserialize(Integer.class, "7"));
        assertEquals((short) 7, DefaultOverrider.deserialize(short.class, "7"));
        assertEquals((byte) 7, DefaultOverrider.deserialize(Byte.class, "7"));
        assertEquals(true, DefaultOverrider.deserialize(boolean.class, "TRUE"));
        // The test expects "TRUE" to parse as true and "yes" to give false rather than an error.
        assertEquals(false, DefaultOverrider.deserialize(Boolean.class, "yes"));
        assertEquals(1.5f, DefaultOverrider.deserialize(float.class, "1.5"));
        assertEquals(2.5d, DefaultOverrider.deserialize(Double.class, "2.5"));
        assertEquals("s", DefaultOverrider.deserialize(String.class, "s"));
        try {
            // A type without a conversion is refused with IllegalArgumentException.
            DefaultOverrider.deserialize(Object.class, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Unparseable numeric text surfaces as NumberFormatException.
            DefaultOverrider.deserialize(int.class, "seven");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    static class EmptyKeys {
        /**
         * An empty key list; the test below expects DefaultOverrider to reject it.
         */
        @OverrideBySystemProperty({})
        String value;
    }

    @Test
    public void annotationWithoutKeysIsRefused() {
        // This overrider has only the system-property field overrider, so it is built directly
        // with no injector.
        DefaultOverrider overrider = new DefaultOverrider(
                Collections.<FieldOverrider>singleton(new SystemPropertyFieldOverrider()));
        try {
            overrider.override(new EmptyKeys());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
