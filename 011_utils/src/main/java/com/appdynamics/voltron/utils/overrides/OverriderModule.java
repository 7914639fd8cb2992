/*
 * Registers the field overriders in a Guice set binding and exposes that set as the Collection
 * that DefaultOverrider's constructor requires.
 */
package com.appdynamics.voltron.utils.overrides;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * A module that can be extended to auto-install implementations of {@link FieldOverrider}.
 */
public class OverriderModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<FieldOverrider> fieldOverridersBinder = Multibinder.newSetBinder(binder(), FieldOverrider.class);
        for (Class<? extends FieldOverrider> fieldOverriderClass : getFieldOverriders()) {
            fieldOverridersBinder.addBinding().to(fieldOverriderClass);
        }
        // Without this binding, the injector cannot supply a Collection<FieldOverrider>, since the
        // multibinder only provides a Set.
        bind(new TypeLiteral<Collection<FieldOverrider>>() {})
                .to(new TypeLiteral<Set<FieldOverrider>>() {});
    }

    /**
     * Subclasses can return a different list; here BlankFieldOverrider comes last, so it sees what
     * the other two produced.
     */
    protected Collection<Class<? extends FieldOverrider>> getFieldOverriders() {
        return Arrays.asList(
                SystemPropertyFieldOverrider.class,
                EnvironmentVariableFieldOverrider.class,
                BlankFieldOverrider.class
        );
    }
}
