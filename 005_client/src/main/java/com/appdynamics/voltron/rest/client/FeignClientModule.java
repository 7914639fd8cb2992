/*
 * Guice private module that wires a Feign HTTP client stack and exposes one proxy per REST
 * interface that a subclass registers. configure first binds the shared pieces: the Jackson codec,
 * the JAX-RS contract, the error decoder, the logger and the builder provider. It then calls
 * overridable hooks for retries, timeouts, transport client, SSL and proxy, and calls
 * configureRestServices last. Inside that hook a subclass calls serve(...).fromUrl... for each
 * interface, and addRequestInterceptor or enableGzipCompression for interceptors; both rely on
 * state that configure creates first.
 */
package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.client.proxy.ProxyConfiguration;
import com.appdynamics.voltron.rest.client.ssl.FeignSslClientModule;
import com.appdynamics.voltron.rest.client.ssl.SslModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.PrivateModule;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.util.Providers;

import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.jaxrs.JAXRSModule;
import feign.slf4j.Slf4jLogger;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public abstract class FeignClientModule extends PrivateModule {
  /**
   * Retry backoff starts at 100 ms and is capped at 1000 ms; both go to the library's default
   * retryer together with the attempt limit below.
   */
  private static final long DEFAULT_INITIAL_RETRY_PERIOD = TimeUnit.MILLISECONDS.toMillis(100);
  private static final long DEFAULT_MAX_RETRY_PERIOD = TimeUnit.SECONDS.toMillis(1);
  @VisibleForTesting
  protected static final int DEFAULT_MAX_RETRIES = 5;
  /**
   * Timeouts in milliseconds: 20000 to connect and 120000 to read; both fit in the int that
   * Request.Options takes.
   */
  private static final long DEFAULT_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
  private static final long DEFAULT_READ_TIMEOUT = TimeUnit.SECONDS.toMillis(120);

  /**
   * Null until configure runs, so the interceptor helpers throw a NullPointerException if called
   * before it.
   */
  private Multibinder<RequestInterceptor> requestInterceptorsBinder;

  @Override
  protected final void configure() {
    // Created first because enableGzipCompression and addRequestInterceptor, called from
    // configureRestServices, add elements to it.
    requestInterceptorsBinder = Multibinder.newSetBinder(binder(), RequestInterceptor.class);

    // Qualified with VoltronFeign so it does not collide with an unqualified mapper;
    // VoltronErrorDecoder injects this one to parse error payloads.
    bind(ObjectMapper.class).annotatedWith(VoltronFeign.class).toProvider(Jackson.ObjectMapperProvider.class).in(Scopes.SINGLETON);
    bind(Encoder.class).toProvider(Jackson.JacksonEncoderProvider.class);
    bind(Decoder.class).toProvider(Jackson.JacksonDecoderProvider.class);

    bind(Contract.class).to(JAXRSModule.JAXRSContract.class);

    // A singleton inside this private module, so every interface served here shares one builder.
    bind(Feign.Builder.class).toProvider(FeignBuilderProvider.class).in(Scopes.SINGLETON);

    bind(ErrorDecoder.class).to(VoltronErrorDecoder.class);
    bind(Logger.class).toInstance(new Slf4jLogger());


    // Each hook receives an open binding and an override must give it a target. Services come last
    // so the binder and all shared bindings exist before any interface is served.
    configureRetryer(bind(Retryer.class));
    configureOptions(bind(Request.Options.class));
    configureClient(bind(Client.class));
    configureSslModule().configureSsl(binder(), VoltronFeign.class);
    configureProxy(bind(ProxyConfiguration.class).annotatedWith(VoltronFeign.class));
    configureRestServices();
  }

  protected abstract void configureRestServices();

  protected final <T> ClientUrlBindingBuilder serve(Class<T> restInterface) {
    return new ClientUrlBindingBuilderImpl<>(restInterface);
  }

  protected final RequestInterceptorBindingBuilder addRequestInterceptor() {
    return new RequestInterceptorBindingBuilderImpl();
  }

  protected void enableGzipCompression() {
    // Accept-Encoding is set on every request, Content-Encoding only when the body has at least
    // one byte: a GET with a null body gets only the first, a POST with a 10-byte body gets both.
    requestInterceptorsBinder.addBinding().toInstance(new RequestInterceptor() {
      @Override
      public void apply(RequestTemplate template) {
        template.header("Accept-Encoding", "gzip");

        // compress only if has payload
        if(template.body() != null && template.body().length > 0) {
          template.header("Content-Encoding", "gzip");
        }
      }
    });
  }

  /**
   * Wrapped in VoltronRetryer so a 503 that uses up all attempts surfaces as the decoded exception
   * rather than the retry wrapper.
   */
  protected void configureRetryer(AnnotatedBindingBuilder<Retryer> bind) {
    bind.toInstance(VoltronRetryer.createWithDefaultRetryer(DEFAULT_INITIAL_RETRY_PERIOD, DEFAULT_MAX_RETRY_PERIOD, DEFAULT_MAX_RETRIES));
  }

  protected void configureOptions(AnnotatedBindingBuilder<Request.Options> bind) {
    bind.toInstance(new Request.Options(((int) DEFAULT_CONNECT_TIMEOUT), ((int) DEFAULT_READ_TIMEOUT)));
  }

  protected void configureClient(AnnotatedBindingBuilder<Client> bind) {
    bind.to(DefaultClient.class);
  }

  /**
   * The returned module gets this module's binder and the VoltronFeign annotation, so its bindings
   * stay private to this module.
   */
  protected SslModule configureSslModule() {
    return new FeignSslClientModule();
  }

  protected void configureProxy(LinkedBindingBuilder<ProxyConfiguration> bind) {
    bind.toInstance(new ProxyConfiguration(Proxy.NO_PROXY, Optional.absent()));
  }

  /**
   * Each call adds one more element to the interceptor set; the methods that return a
   * ScopedBindingBuilder let the caller choose a scope.
   */
  public interface RequestInterceptorBindingBuilder {
    ScopedBindingBuilder provider(Provider<RequestInterceptor> requestInterceptorProvider);

    ScopedBindingBuilder provider(Class<? extends Provider<RequestInterceptor>> requestInterceptorProviderClass);

    void instance(RequestInterceptor requestInterceptor);

    ScopedBindingBuilder klass(Class<? extends RequestInterceptor> requestInterceptorClass);
  }


  /**
   * Last step after serve: the base URL comes from a fixed string, a provider class built by
   * Guice, or a provider instance.
   */
  public interface ClientUrlBindingBuilder {
    void fromUrl(String url);

    void fromUrlByProvider(Class<? extends Provider<String>> urlProviderClass);

    void fromUrlByProvider(Provider<String> urlProviderClass);
  }

  private class RequestInterceptorBindingBuilderImpl implements RequestInterceptorBindingBuilder {

    @Override
    public ScopedBindingBuilder provider(Provider<RequestInterceptor> requestInterceptorProvider) {
      return requestInterceptorsBinder.addBinding().toProvider(requestInterceptorProvider);
    }

    @Override
    public ScopedBindingBuilder provider(Class<? extends Provider<RequestInterceptor>> requestInterceptorProviderClass) {
      return requestInterceptorsBinder.addBinding().toProvider(requestInterceptorProviderClass);
    }

    @Override
    public void instance(RequestInterceptor requestInterceptor) {
      requestInterceptorsBinder.addBinding().toInstance(requestInterceptor);
    }

    @Override
    public ScopedBindingBuilder klass(Class<? extends RequestInterceptor> requestInterceptorClass) {
      return requestInterceptorsBinder.addBinding().to(requestInterceptorClass);
    }
  }

  private class ClientUrlBindingBuilderImpl<T> implements ClientUrlBindingBuilder {
    private final Class<T> restInterface;

    public ClientUrlBindingBuilderImpl(Class<T> restInterface) {
      this.restInterface = restInterface;
    }

    @Override
    public void fromUrl(String url) {
      install(new ProviderInstanceUrlInterfaceBindingModule<>(restInterface, Providers.of(url)));
      // Exposed twice: the nested module exposes the interface to this module, and this call
      // passes it on to the injector that installs this module.
      expose(restInterface);
    }

    @Override
    public void fromUrlByProvider(Class<? extends Provider<String>> urlProviderClass) {
      install(new ProviderClassUrlInterfaceBindingModule<>(restInterface, urlProviderClass));
      expose(restInterface);
    }

    @Override
    public void fromUrlByProvider(Provider<String> urlProvider) {
      install(new ProviderInstanceUrlInterfaceBindingModule<>(restInterface, urlProvider));
      expose(restInterface);
    }

  }

  private static class ProviderInstanceUrlInterfaceBindingModule<T> extends PrivateModule {
    private final Class<T> restInterface;
    private final Provider<String> urlProvider;

    ProviderInstanceUrlInterfaceBindingModule(Class<T> restInterface, Provider<String> urlProvider) {
      this.restInterface = restInterface;
      this.urlProvider = urlProvider;
    }

    @Override
    protected void configure() {
      bind(String.class).annotatedWith(RestClientUrl.class).toProvider(urlProvider);
      // The singleton scope makes Guice build the Feign proxy once per interface.
      bind(restInterface).toProvider(new RestClientProvider(restInterface)).in(Scopes.SINGLETON);
      expose(restInterface);
    }
  }

  /**
   * Like the instance variant, but Guice constructs the URL provider from its class, so that
   * provider can have injected dependencies.
   */
  private static class ProviderClassUrlInterfaceBindingModule<T> extends PrivateModule {
    private final Class<T> restInterface;
    private final Class<? extends Provider<String>> urlProvider;

    ProviderClassUrlInterfaceBindingModule(Class<T> restInterface, Class<? extends Provider<String>> urlProvider) {
      this.restInterface = restInterface;
      this.urlProvider = urlProvider;
    }

    @Override
    protected void configure() {
      bind(String.class).annotatedWith(RestClientUrl.class).toProvider(urlProvider);
      bind(restInterface).toProvider(new RestClientProvider(restInterface)).in(Scopes.SINGLETON);
      expose(restInterface);
    }
  }
}
