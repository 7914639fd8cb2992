package com.appdynamics.voltron.utils;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Use this provider in the very rare case you want to support explicitly an optional binding in guice space by using the
 * guice optional binder.
 * @param <T> The type we want to optionally inject
 *
 */
public class OptionalProvider<T> implements Provider<Optional<T>> {

    private final T instance;

    @Inject
    protected OptionalProvider(T instance) {
        this.instance = instance;
    }

    @Override
    public Optional<T> get() {
        // Optional.of throws on null, so every Optional returned here is present; this provider
        // never produces the absent case.
        return Optional.of(instance);
    }
}
