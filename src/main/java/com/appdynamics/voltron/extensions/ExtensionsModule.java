/*
 * Wires the extensions framework into a Guice injector. configure registers an assisted-inject
 * factory for extension contexts, the state-listener and bindings-provider hooks, the loader and a
 * singleton ExtensionManager. It then installs a configuration client module, static or dynamic by
 * the constructor flag, that registers ExtensionManager as the listener for the configuration
 * under configName. The same name is bound as a constant so the two executor services, one for
 * lifecycle work and one for configuration work, can inject it as their thread-name prefix. Each
 * executor runs tasks on at most one daemon thread, which is dropped after idling.
 */
package com.appdynamics.voltron.extensions;

import com.appdynamics.voltron.configuration.ConfigurationClientModule;
import com.appdynamics.voltron.configuration.DynamicConfigurationClientModule;
import com.appdynamics.voltron.utils.ManagedExecutorService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <ul>
 * <li>Provides {@link ExtensionManager} in singleton scope.</li>
 * <li>Binds {@link ExtensionsLoader} to {@link DefaultExtensionsLoader}.</li>
 * <li>Provides a factory for {@link ExtensionContext} instances.</li>
 * <li>Installs a {@link ConfigurationClientModule} (or a {@link DynamicConfigurationClientModule})
 * that delivers the {@link ExtensionsConfiguration} named {@code configName} to the {@link ExtensionManager}.</li>
 * </ul>
 */
public class ExtensionsModule extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(ExtensionsModule.class);

    /**
     * The default name of the configuration, "{@value}".
     */
    public static final String DEFAULT_CONFIG_NAME = "extensions";
    /**
     * Both timeouts are read in milliseconds, as the executor services' getTimeUnit reports, so
     * each is 10 seconds.
     */
    private static final long EXTENSION_EXECUTOR_SHUTDOWN_TIMEOUT = 10 * 1000L;
    private static final long EXTENSION_CONFIG_THREADPOOL_SHUTDOWN_TIMEOUT = 10 * 1000L;

    /**
     * Serves both as the key the configuration listener is registered under and, through the
     * ExtensionConfigName constant, as the thread-name prefix.
     */
    private final String configName;
    private final boolean useDynamicConfig;

    /**
     * @param configName the name of the extensions configuration.&nbsp;Not null.
     * @param useDynamicConfig whether to use a {@link DynamicConfigurationClientModule} for the configuration
     */
    public ExtensionsModule(@NonNull String configName, boolean useDynamicConfig) {
        this.configName = configName;
        this.useDynamicConfig = useDynamicConfig;
    }

    public ExtensionsModule(@NonNull String configName) {
        // Static configuration is the default when only a name is given.
        this(configName, false);
    }

    /**
     * Uses {@link #DEFAULT_CONFIG_NAME} as the configuration name.
     *
     * @see #ExtensionsModule(String)
     * @see #DEFAULT_CONFIG_NAME
     */
    public ExtensionsModule() {
        this(DEFAULT_CONFIG_NAME);
    }

    @Override
    protected void configure() {
        // Factory creating DefaultExtensionContext instances for ExtensionContext.
        install(new FactoryModuleBuilder()
                .implement(ExtensionContext.class, DefaultExtensionContext.class)
                .build(DefaultExtensionContext.Factory.class));

        ExtensionFrameworkBindingUtils.extensionStateListenerBinding(binder());

        // Makes configName injectable as an ExtensionConfigName String, which the two private
        // executor services below read in their constructors.
        bindConstant().annotatedWith(ExtensionConfigName.class).to(configName);

        // Each annotated binding points to its own ManagedExecutorService subclass, each with its
        // own pool, so lifecycle and configuration tasks never share a thread; singleton scope
        // gives one of each per injector.
        bind(ExecutorService.class).annotatedWith(ExtensionLifecycleExecutor.class)
                .to(ExtensionLifecycleExecutorService.class)
                .in(Scopes.SINGLETON);
        bind(ExecutorService.class).annotatedWith(ExtensionConfigExecutor.class)
                .to(ExtensionConfigExecutorService.class)
                .in(Scopes.SINGLETON);

        bind(ExtensionsLoader.class).to(DefaultExtensionsLoader.class);

        ExtensionFrameworkBindingUtils.extensionBindingsProviderBinding(binder());

        bind(ExtensionManager.class).in(Scopes.SINGLETON);

        //this bit sets up the extensions config
        if(useDynamicConfig) {
            // Both branches register ExtensionManager as the listener for the same name and
            // configuration type, and only the base module differs; ExtensionsModule.this is
            // needed because the call sits inside an anonymous subclass.
            install(new DynamicConfigurationClientModule() {
                @Override
                protected void configureListenersAndValidators() {
                    bindConfigListener(ExtensionsModule.this.configName, ExtensionsConfiguration.class).to(ExtensionManager.class);
                }
            });
        } else {
            install(new ConfigurationClientModule() {
                @Override
                protected void configureListenersAndValidators() {
                    bindConfigListener(ExtensionsModule.this.configName, ExtensionsConfiguration.class).to(ExtensionManager.class);
                }
            });
        }
    }

    /**
     * With core size 0, maximum 1 and an unbounded queue, the pool never grows past one thread.
     * Extra tasks wait in the queue and run one at a time in submission order. The thread exits
     * after 60 idle seconds and is recreated on the next submission. Daemon threads do not keep
     * the JVM alive, and uncaught exceptions are logged as warnings.
     */
    private static ExecutorService cachedSingleThreadExecutorService(@NonNull String name) {
        return new ThreadPoolExecutor(
                0,
                1,
                60, // idle timeout,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat(name + "-%d")
                        .setUncaughtExceptionHandler(
                                new Thread.UncaughtExceptionHandler() {
                                    @Override
                                    public void uncaughtException(Thread t, Throwable e) {
                                        log.warn("Thread " + t.getName() + " had an uncaught exception", e);
                                    }
                                })
                        .build());
    }

    /**
     * Supplies the delegate pool, time unit and shutdown timeout that ManagedExecutorService asks
     * for; the Inject annotation lets Guice call the private constructor.
     */
    private static class ExtensionLifecycleExecutorService extends ManagedExecutorService {
        private final String configName;

        @Inject
        private ExtensionLifecycleExecutorService(@ExtensionConfigName String configName) {
            this.configName = configName;
        }

        @Override
        protected ExecutorService createDelegate() {
            // With the default configuration name this yields thread names such as
            // extensions-lifecycle-threadpool-0, and the counter rises each time an idle thread is
            // replaced.
            return cachedSingleThreadExecutorService(configName + "-lifecycle-threadpool");
        }

        @Override
        protected TimeUnit getTimeUnit() {
            return TimeUnit.MILLISECONDS;
        }

        @Override
        protected long getShutdownTimeout() {
            return EXTENSION_EXECUTOR_SHUTDOWN_TIMEOUT;
        }
    }

    /**
     * Mirrors the lifecycle service with a separate pool and a config-threadpool name suffix, so
     * configuration work queues apart from lifecycle tasks.
     */
    private static class ExtensionConfigExecutorService extends ManagedExecutorService {
        private final String configName;

        @Inject
        private ExtensionConfigExecutorService(@ExtensionConfigName String configName) {
            this.configName = configName;
        }

        @Override
        protected ExecutorService createDelegate() {
            return cachedSingleThreadExecutorService(configName + "-config-threadpool");
        }

        @Override
        protected TimeUnit getTimeUnit() {
            return TimeUnit.MILLISECONDS;
        }

        @Override
        protected long getShutdownTimeout() {
            return EXTENSION_CONFIG_THREADPOOL_SHUTDOWN_TIMEOUT;
        }
    }
}
