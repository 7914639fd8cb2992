/*
 * Wires the override machinery into Guice. Each class from getFieldOverriders joins a set
 * multibinding, and that set is exposed as a Collection for DefaultOverrider. Overrider resolves
 * to one shared DefaultOverrider.
 */
package com.appdynamics.voltron.utils.overrides;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class OverriderModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<FieldOverrider> fieldOverridersBinder = Multibinder.newSetBinder(binder(), FieldOverrider.class);
        for (Class<? extends FieldOverrider> fieldOverriderClass : getFieldOverriders()) {
            fieldOverridersBinder.addBinding().to(fieldOverriderClass);
        }
        // DefaultOverrider injects a Collection, so this line bridges that type to the multibound
        // Set.
        bind(new TypeLiteral<Collection<FieldOverrider>>(){}).to(new TypeLiteral<Set<FieldOverrider>>(){});
        bind(Overrider.class).to(DefaultOverrider.class).in(Scopes.SINGLETON);
    }

    /**
     * Guice iterates the set in binding order, so this list fixes the chain order. An environment
     * variable therefore beats a system property, and RegexFieldValidator checks the final string.
     */
    protected Collection<Class<? extends FieldOverrider>> getFieldOverriders() {
        return Arrays.asList(
                SystemPropertyFieldOverrider.class,
                EnvironmentVariableFieldOverrider.class,
                BlankFieldOverrider.class,
                RegexFieldValidator.class
        );
    }
}
