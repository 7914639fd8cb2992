/*
 * Wires the configuration system into Guice. It installs an empty ConfigurationClientModule so the
 * @Configuration listener and validator maps exist even when no client adds to them. It binds one
 * ConfigurationManager singleton behind both ConfigurationWriter and ConfigurationRegistrar, so
 * writes and registrations share state. The timeout, validator, executor, mapper and overrider
 * bindings are each handed to a protected hook that a subclass can override, and synchronousApply
 * chooses between running listeners on the caller's thread and on one background thread.
 */
package com.appdynamics.voltron.configuration;

import com.appdynamics.voltron.utils.ManagedExecutorService;
import com.appdynamics.voltron.utils.overrides.Overrider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationModule extends AbstractModule {
    
    private final static Logger log = LoggerFactory.getLogger(ConfigurationModule.class);

    /**
     * 10,000 ms, used both as the per-listener apply timeout and as the background executor's
     * shutdown timeout.
     */
    private static final long DEFAULT_CONFIG_TIMEOUT_MS = 10_000;
    private final boolean synchronousApply;

    public ConfigurationModule() {
        // By default, listeners are applied on a background thread.
        this(false);
    }

    public ConfigurationModule(boolean synchronousApply) {
        this.synchronousApply = synchronousApply;
    }

    protected final void configure() {
        install(
                new ConfigurationClientModule() {
                    @Override
                    protected void configureListenersAndValidators() {
                        // nothing
                    }
                }
        );
    
        // Manager
        bind(ConfigurationManager.class).in(Scopes.SINGLETON);
        // Both interfaces link to the singleton, so they resolve to the same manager instance.
        bind(ConfigurationWriter.class).to(ConfigurationManager.class);
        bind(ConfigurationRegistrar.class).to(ConfigurationManager.class);

        // Timeout
        configureConfigurationTimeout(bind(Long.TYPE).annotatedWith(ConfigurationTimeout.class));

        // Validator
        configureValidator(bind(Validator.class).annotatedWith(ConfigurationValidator.class));

        // Executor
        configureConfigurationExecutor(bind(ExecutorService.class).annotatedWith(ConfigurationExecutor.class));

        configureMapper(bind(ObjectMapper.class).annotatedWith(ConfigurationMapper.class));

        // The TypeLiteral keeps the Optional's type argument, and the @Configuration qualifier
        // matches the injection points in ConfigurationManager and ConfigurationProvider.
        configureOverrider(bind(new TypeLiteral<Optional<Overrider>>() {
        }).annotatedWith(Configuration.class));
    }

    protected void configureConfigurationExecutor(LinkedBindingBuilder<ExecutorService> bindExecutorService) {
        if (synchronousApply) {
            // A direct executor runs each listener inside submit on the writing thread, so the
            // manager's timeout never interrupts it.
            bindExecutorService.toInstance(MoreExecutors.newDirectExecutorService());
        } else {
            // Daemon threads do not keep the JVM alive, threads are named ConfigExecutor-0,
            // ConfigExecutor-1 and so on, and exceptions that escape a thread are logged as
            // warnings.
            final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("ConfigExecutor-%d")
                    .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            log.warn("Thread " + t + " threw an uncaught exception", e);
                        }
                    })
                    .build();
            bindExecutorService.toInstance(new ManagedExecutorService() {
                @Override
                protected ExecutorService createDelegate() {
                    // One thread means listeners run strictly one at a time, in submission order.
                    return Executors.newFixedThreadPool(1, threadFactory);
                }
    
                @Override
                protected TimeUnit getTimeUnit() {
                    return TimeUnit.MILLISECONDS;
                }
    
                @Override
                protected long getShutdownTimeout() {
                    return DEFAULT_CONFIG_TIMEOUT_MS;
                }
            });
        }
    }

    protected void configureConfigurationTimeout(LinkedBindingBuilder<Long> bindTimeoutMillis) {
        // The value is in milliseconds; a subclass overrides this hook to change it.
        bindTimeoutMillis.toInstance(DEFAULT_CONFIG_TIMEOUT_MS);
    }

    protected void configureValidator(LinkedBindingBuilder<Validator> bindValidator) {
        bindValidator.toInstance(Validation.buildDefaultValidatorFactory().getValidator());
    }

    protected void configureMapper(LinkedBindingBuilder<ObjectMapper> bindMapper) {
        // Links to the plain ObjectMapper binding as a singleton, so every @ConfigurationMapper
        // injection gets the same mapper.
        bindMapper.to(ObjectMapper.class).in(Scopes.SINGLETON);
    }

    protected void configureOverrider(LinkedBindingBuilder<Optional<Overrider>> bindOverrider) {
        // Absent by default, so neither build nor ConfigurationProvider applies overrides.
        bindOverrider.toInstance(Optional.<Overrider>absent());
    }
}
