/*
 * Builds a Guice private module that wires up one Feign REST client from overridable hooks, all
 * bound under the @VoltronFeign qualifier. The final configure() calls each hook in a fixed order.
 * Defaults are Jackson encoding and decoding, the JAX-RS contract, VoltronErrorDecoder, a
 * VoltronRetryer, fixed timeouts, gzip off and no proxy. Subclasses must supply the base URL and
 * may override any other hook. Only the FeignServiceFactory named after the client leaves the
 * private scope, so several clients can be installed in one injector without their internal
 * bindings clashing.
 */
package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.client.impl.urlconn.UrlConnectionClientModule;
import com.appdynamics.voltron.rest.client.ssl.FeignSslClientModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Request;
import feign.RequestInterceptor;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.jaxrs.JAXRSContract;
import feign.slf4j.Slf4jLogger;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import lombok.NonNull;

public abstract class FeignClientBuilderModule extends PrivateModule {
    /**
     * All durations are in milliseconds. Retries start 100 apart and back off to at most 1000,
     * with 5 as the retry limit. Connect timeout is 20000 and read timeout is 120000, both cast to
     * int for Request.Options.
     */
    private static final long DEFAULT_INITIAL_RETRY_PERIOD = TimeUnit.MILLISECONDS.toMillis(100);
    private static final long DEFAULT_MAX_RETRY_PERIOD = TimeUnit.SECONDS.toMillis(1);
    @VisibleForTesting
    protected static final int DEFAULT_MAX_RETRIES = 5;
    private static final long DEFAULT_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
    private static final long DEFAULT_READ_TIMEOUT = TimeUnit.SECONDS.toMillis(120);

    /**
     * Stays null until configure() runs, so addRequestInterceptor can only be used from the hooks
     * that configure() calls.
     */
    private Multibinder<RequestInterceptor> requestInterceptorsBinder;
    private String clientName;

    public FeignClientBuilderModule(@NonNull String clientName) {
        this.clientName = clientName;
    }

    @Override
    protected final void configure() {
        // Must be created before any hook runs, because configureClientBuilder and the other hooks
        // may add interceptors through addRequestInterceptor.
        requestInterceptorsBinder = Multibinder.newSetBinder(binder(), RequestInterceptor.class,
                VoltronFeign.class);

        configureObjectMapper(bind(ObjectMapper.class).annotatedWith(VoltronFeign.class));
        bind(Encoder.class).annotatedWith(VoltronFeign.class).toProvider(Jackson.JacksonEncoderProvider.class);
        bind(Decoder.class).annotatedWith(VoltronFeign.class).toProvider(Jackson.JacksonDecoderProvider.class);

        bind(Contract.class).annotatedWith(VoltronFeign.class).to(JAXRSContract.class);
        bind(ErrorDecoder.class).annotatedWith(VoltronFeign.class).to(VoltronErrorDecoder.class);
        bind(Slf4jLogger.class).annotatedWith(VoltronFeign.class).toInstance(new Slf4jLogger());

        // Retryer
        configureRetryer(bind(Retryer.class).annotatedWith(VoltronFeign.class));

        // Options
        configureOptions(bind(Request.Options.class).annotatedWith(VoltronFeign.class));
        configureGzipCompression(bind(boolean.class).annotatedWith(VoltronFeignGzip.class));

        // Both SSL keys are Optional and qualified with @VoltronFeign. Installing the SSL module
        // inside this private module keeps whatever it binds private to this client.
        install(buildSslModule(Key.get(new TypeLiteral<Optional<HostnameVerifier>>() {},
                                       VoltronFeign.class),
                               Key.get(new TypeLiteral<Optional<SSLContext>>() {},
                                       VoltronFeign.class)));

        // The client implementation is installed here, which makes it an extension point; by
        // default it is URL-connection based.
        install(buildClientImplModule(Key.get(Client.class, VoltronFeign.class)));

        // Proxy config
        configureProxy(bind(new TypeLiteral<Optional<ProxyConfig>>() {}).annotatedWith(VoltronFeign.class));

        // Client builder config
        configureClientBuilder();

        // Base URL
        configureBaseUrl(bind(String.class).annotatedWith(RestClientBaseUrl.class));

        // Singleton, so every service built by this client's factory shares one configured
        // builder.
        bind(Feign.Builder.class).annotatedWith(VoltronFeign.class)
                .toProvider(FeignBuilderProvider.class)
                .in(Scopes.SINGLETON);

        // Bind the service factory
        Key<FeignServiceFactory> serviceFactoryKey = getServiceFactoryKeyForClient(clientName);
        // The factory is keyed by @Named(clientName). Two modules built with the same name would
        // collide when exposed into the same injector.
        bind(serviceFactoryKey).to(DefaultFeignServiceFactory.class).in(Scopes.SINGLETON);
        expose(serviceFactoryKey);
    }

    protected Module buildClientImplModule(Key<Client> clientKey) {
        return new UrlConnectionClientModule(clientKey);
    }

    protected void configureObjectMapper(LinkedBindingBuilder<ObjectMapper> bindObjectMapper) {
        bindObjectMapper.to(ObjectMapper.class)
                        .in(Scopes.SINGLETON);
    }

    protected void configureClientBuilder() {
        // empty
    }

    protected abstract void configureBaseUrl(LinkedBindingBuilder<String> bindBaseUrl);

    /**
     * Returns a set-binder slot; a subclass finishes it with to(...) or toInstance(...) inside a
     * hook.
     */
    protected final LinkedBindingBuilder<RequestInterceptor> addRequestInterceptor() {
        return requestInterceptorsBinder.addBinding();
    }

    protected void configureGzipCompression(LinkedBindingBuilder<Boolean> bindGzipEnabled) {
        bindGzipEnabled.toInstance(Boolean.FALSE);
    }

    protected void configureRetryer(LinkedBindingBuilder<Retryer> bind) {
        bind.toInstance(VoltronRetryer.createWithDefaultRetryer(DEFAULT_INITIAL_RETRY_PERIOD,
                DEFAULT_MAX_RETRY_PERIOD,
                DEFAULT_MAX_RETRIES));
    }

    protected void configureOptions(LinkedBindingBuilder<Request.Options> bind) {
        bind.toInstance(new Request.Options((int) DEFAULT_CONNECT_TIMEOUT, (int) DEFAULT_READ_TIMEOUT));
    }

    protected Module buildSslModule(Key<Optional<HostnameVerifier>> hostnameVerifierKey,
                                    Key<Optional<SSLContext>> sslContextKey) {
        return new FeignSslClientModule(hostnameVerifierKey, sslContextKey);
    }

    protected void configureProxy(LinkedBindingBuilder<Optional<ProxyConfig>> bind) {
        bind.toInstance(Optional.<ProxyConfig>absent());
    }

    public static Key<FeignServiceFactory> getServiceFactoryKeyForClient(String clientName) {
        return Key.get(FeignServiceFactory.class, Names.named(clientName));
    }
}
