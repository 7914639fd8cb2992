/*
 * Base Guice module that lets a client module register configuration listeners and custom
 * validators into two multi-value map bindings, qualified by the annotation given to the
 * constructor. configure creates both map binders and only then calls the subclass hook, so the
 * bind helpers work only from inside configureListenersAndValidators. bindInjectableConfig links a
 * ConfigurationProvider to both sides: it provides the config class and is added as a listener
 * under (name, class), so each applied write changes what later injections receive.
 */
package com.appdynamics.voltron.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;

/**
 * An AbstractModule that allows for ConfigurationListeners to bind in a classes Module.
 * Listeners and validators are bound in map binders qualified by the given annotation.
 */
abstract class AnnotatedConfigurationClientModule extends AbstractModule {

    private final Class<? extends Annotation> annotation;
    /**
     * Both binders stay null until configure runs, so calling bindConfigListener or
     * bindCustomValidator before then fails with a NullPointerException.
     */
    private MapBinder<ConfigurationListenerKey, ConfigurationListener<?>> listenersBinder;
    private MapBinder<Class<?>, CustomValidator<?>> validatorsBinder;

    public AnnotatedConfigurationClientModule(Class<? extends Annotation> annotation) {
        this.annotation = annotation;
    }

    @Override
    protected final void configure() {
        // permitDuplicates lets several modules add values under one key; the duplicate-aware
        // Map<K, Set<V>> form is what ConfigurationManager injects.
        this.listenersBinder = MapBinder.newMapBinder(
                binder(),
                TypeLiteral.get(ConfigurationListenerKey.class),
                new TypeLiteral<ConfigurationListener<?>>() {
                }, annotation)
                .permitDuplicates();
        this.validatorsBinder = MapBinder.newMapBinder(
                binder(),
                new TypeLiteral<Class<?>>() {
                },
                new TypeLiteral<CustomValidator<?>>() {
                }, annotation)
                .permitDuplicates();
        this.configureListenersAndValidators();
    }

    /**
     * Most implementations should call:
     * <code>bindInjectableConfig</code>
     * to bind their Java Configuration
     * POJO.
     */
    protected abstract void configureListenersAndValidators();

    protected <T> void bindInjectableConfig(
            final String name,
            final Class<T> configClass,
            T initialValue,
            boolean makeDefault
    ) {
        // One provider instance is shared by the named binding, the optional default binding and
        // the listener map, so an applied write is seen through all three.
        ConfigurationProvider<T> configurationProvider = new ConfigurationProvider<>(initialValue);
        // Member injection runs the provider's setOverrider, which applies any bound override to
        // initialValue.
        this.requestInjection(configurationProvider);
        this.bind(configClass).annotatedWith(Names.named(name)).toProvider(configurationProvider);
        if (makeDefault) {
            this.bind(configClass).toProvider(configurationProvider);
        }
        this.bindConfigListener(name, configClass)
                .toInstance(configurationProvider);
    }

    protected <T> LinkedBindingBuilder<ConfigurationListener<? extends T>> bindConfigListener(
            final String name, final Class<T> configClass
    ) {
        // The raw cast widens the map's ConfigurationListener<?> value type so callers can bind a
        // listener typed for T or a subclass of T.
        return (LinkedBindingBuilder) this.listenersBinder.addBinding(new ConfigurationListenerKey(name, configClass));
    }

    protected <T> LinkedBindingBuilder<CustomValidator<? extends T>> bindCustomValidator(
            final Class<T> configClass
    ) {
        return (LinkedBindingBuilder) this.validatorsBinder.addBinding(configClass);
    }

    Class<? extends Annotation> getAnnotation() {
        return this.annotation;
    }
}
