/*
 * Guice private module that assembles an Apache HttpClient-backed Feign client and exposes only
 * the caller-chosen client key. configure first wires overridable hooks for the cleaner executor,
 * cleaner settings, pool settings and extra auth entries, then adds fixed bindings. Provider
 * methods start from the injected optional proxy configuration. Proxy credentials and any
 * multibound AuthInfo merge into one auth set, which feeds both the preemptive auth cache and the
 * credentials provider, while the proxy host picks the route planner. A socket factory registry, a
 * pooling connection manager and Feign's timeout options complete the CloseableHttpClient.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import com.appdynamics.voltron.rest.client.ProxyConfig;
import com.appdynamics.voltron.rest.client.VoltronFeign;
import com.appdynamics.voltron.utils.ManagedScheduledExecutorService;
import com.appdynamics.voltron.utils.annotations.Delegate;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

import feign.Client;
import feign.Request;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the needed Requirements to create an Apache Feign Client
 * <p>By default provides
 * <ul>
 * <li> A ScheduledExecutorService with name ScheduledExecutorService and annotation of @ApacheFeignClient </li>
 * <li> A ConnectionCleanerConfig with name ConnectionCleanerConfig and annotation of @ApacheFeignClient </li>
 * <li> A ConnectionManagerConfig with name ConnectionManagerConfig and annotation of @ApacheFeignClient </li>
 * <li> A HttpClient with name HttpClient and annotation of @ApacheFeignClient </li>
 * <li> A ConnectionCleanerTask</li>
 * </ul>
 * </p>
 * <p>You can overwrite the following methods to configure the binding
 * <ul>
 * <li>{@link #configureConnectionCleaner(LinkedBindingBuilder)}</li>
 * <li>{@link #configureScheduledExecutorService(LinkedBindingBuilder)}</li>
 * <li>{@link #configureConnectionManager(LinkedBindingBuilder)} </li>
 * <li>{@link #configureAuth(Multibinder)}</li>
 * </ul>
 * </p>
 */
public class ApacheClientModule extends PrivateModule {
  /**
   * Milliseconds, reported as the cleaner executor's shutdown timeout: 10 seconds.
   */
  private final static long DEFAULT_CLEANER_SHUTDOWN_TIMEOUT = 10000;
  /**
   * Defaults passed to ConnectionCleanerConfig: a 30-second cleaning interval and a 2-minute idle
   * timeout, both in milliseconds.
   */
  private final static long DEFAULT_CLEANER_INTERVAL = 30000;
  private final static long DEFAULT_CLEANER_IDLE_CONN_TIMEOUT = 120000;

  /**
   * ApacheClientImpl is bound under this key, and it is the only binding exposed. Several
   * instances of this module can therefore coexist under different keys while their internal
   * bindings stay private.
   */
  private final Key<Client> clientKey;

  /**
   * Creates a ApacheClientModule
   *
   * @param clientKey used within this private module
   */
  public ApacheClientModule(Key<Client> clientKey) {
    this.clientKey = clientKey;
  }

  @Override
  protected final void configure() {
    configureScheduledExecutorService(bind(ScheduledExecutorService.class).annotatedWith(ApacheFeignClient.class));
    configureConnectionCleaner(bind(ConnectionCleanerConfig.class).annotatedWith(ApacheFeignClient.class));
    configureConnectionManager(bind(ConnectionManagerConfig.class).annotatedWith(ApacheFeignClient.class));
    // The raw multibound set carries @Delegate so it does not clash with the unqualified
    // Set<AuthInfo> from provideAuthInfoSet, which adds the proxy credentials to it.
    configureAuth(Multibinder.newSetBinder(binder(), AuthInfo.class, Delegate.class));
    bind(HttpClient.class).annotatedWith(ApacheFeignClient.class).to(ManagedHttpClient.class).in(Singleton.class);
    // Eager, so it is built when the injector is created rather than on first use.
    bind(ConnectionCleanerTask.class).asEagerSingleton();
    // Unscoped, so each injection of the key builds a new ApacheClientImpl; the HttpClient it
    // receives is a singleton.
    bind(clientKey).to(ApacheClientImpl.class);
    expose(clientKey);
  }

  /**
   * Only in use when the VoltronFeign annotation is present and with ProxyConfig present at the same time
   *
   * @return an Optional ProxyAuth object from passed in proxy config
   */
  @ApacheProxy
  @Provides
  private Optional<AuthInfo> provideProxyAuthInfo(@VoltronFeign Optional<ProxyConfig> proxyConfigOptional) {
    BasicScheme scheme;

    // No proxy configuration and no proxy credentials both yield absent, leaving the auth set with
    // only the multibound entries.
    if (!proxyConfigOptional.isPresent()) {
      return Optional.absent();
    }

    ProxyConfig proxyConfig = proxyConfigOptional.get();

    if (!proxyConfig.getAuth().isPresent()) {
      return Optional.absent();
    }

    ProxyConfig.Auth auth = proxyConfig.getAuth().get();

    // Preemptive auth needs a scheme that already counts as complete, which AuthInfo enforces. A
    // plain BasicScheme becomes complete only after processing a challenge, so it is used only for
    // challenge-driven auth.
    if (auth.isPreemptiveAuth()) {
      scheme = PreemptiveBasicAuthScheme.forProxy();
    } else {
      scheme = new BasicScheme();
    }

    return Optional.of(new AuthInfo(
            new AuthScope(proxyConfig.getHostname(), proxyConfig.getPort()),
            scheme,
            new UsernamePasswordCredentials(auth.getUsername(), auth.getPassword()),
            auth.isPreemptiveAuth()
    ));
  }

  @ApacheProxy
  @Provides
  private Optional<HttpHost> provideProxyHost(@VoltronFeign Optional<ProxyConfig> proxyConfigOptional) {
    if (!proxyConfigOptional.isPresent()) {
      return Optional.absent();
    }

    // No scheme is given, so HttpHost takes its default of http.
    return Optional.of(new HttpHost(proxyConfigOptional.get().getHostname(), proxyConfigOptional.get().getPort()));
  }

  @Singleton
  @Provides
  private Set<AuthInfo> provideAuthInfoSet(@Delegate Set<AuthInfo> multibinderAuthInfo,
                                           @ApacheProxy Optional<AuthInfo> proxyAuthInfo) {
    // Singleton, so the auth cache and the credentials provider read the same set. ImmutableSet
    // drops equal duplicates and keeps insertion order, with multibound entries before the proxy
    // entry; asSet turns absent into an empty set.
    return ImmutableSet.<AuthInfo>builder().addAll(multibinderAuthInfo).addAll(proxyAuthInfo.asSet()).build();
  }

  @ApacheFeignClient
  @Provides
  private AuthCache provideAuthCache(Set<AuthInfo> authInfoSet) {
    BasicAuthCache authCache = new BasicAuthCache();

    for (AuthInfo authInfo : authInfoSet) {
      if (authInfo.isPreemptive()) {
        HttpHost host = new HttpHost(
                authInfo.getAuthScope().getHost(),
                authInfo.getAuthScope().getPort(),
                authInfo.getHostScheme());

        authCache.put(host, authInfo.getAuthScheme());
      }
    }

    return authCache;
  }


  @ApacheFeignClient
  @Provides
  private CredentialsProvider provideCredentialsProvider(Set<AuthInfo> authInfoSet) {
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    for (AuthInfo authInfo : authInfoSet) {
      // Every entry registers its credentials, preemptive or not. A later entry with an equal
      // scope replaces an earlier one, so given the set's order the proxy entry wins such a clash.
      credentialsProvider.setCredentials(authInfo.getAuthScope(), authInfo.getCredentials());
    }

    return credentialsProvider;
  }

  @ApacheFeignClient
  @Provides
  private HttpRoutePlanner provideRoutePlanner(@ApacheProxy Optional<HttpHost> proxyHost) {
    // With a proxy, every route goes through it; otherwise routes are direct, with default ports
    // resolved per scheme (80 for http, 443 for https).
    if (proxyHost.isPresent()) {
      return new DefaultProxyRoutePlanner(proxyHost.get());
    }

    return new DefaultRoutePlanner(new DefaultSchemePortResolver());
  }

  @ApacheFeignClient
  @Provides
  private Registry<ConnectionSocketFactory> provideConnectionSocketFactoryRegistry(
          @VoltronFeign Optional<HostnameVerifier> optionalHostnameVerifier,
          @VoltronFeign Optional<SSLContext> optionalSslContext) {
    RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
    // Plain http is always registered, but https only when an SSLContext is bound; without one,
    // https URLs have no socket factory.
    registryBuilder.register("http", new PlainConnectionSocketFactory());

    if (optionalSslContext.isPresent()) {
      // An absent hostname verifier is passed to the SSL factory as null.
      SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
              optionalSslContext.get(),
              optionalHostnameVerifier.orNull()
      );

      registryBuilder.register("https", sslConnectionSocketFactory);
    }

    return registryBuilder.build();
  }

  @ApacheFeignClient
  @Provides
  @Singleton
  private HttpClientConnectionManager provideConnectionManager(@ApacheFeignClient Registry<ConnectionSocketFactory> connectionSocketFactoryRegistry,
                                                               @ApacheFeignClient ConnectionManagerConfig config) {
    // Singleton, so every client built here shares one pool; the per-route limit caps connections
    // to a single host and the total caps the whole pool.
    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(connectionSocketFactoryRegistry);
    connectionManager.setDefaultMaxPerRoute(config.getMaxConnectionsPerRoute());
    connectionManager.setMaxTotal(config.getMaxConnectionsTotal());

    return connectionManager;
  }

  @Provides
  @Singleton
  @ApacheFeignClient
  private CloseableHttpClient provideHttpClient(@VoltronFeign Request.Options options,
                                                @ApacheFeignClient CredentialsProvider credentialsProvider,
                                                @ApacheFeignClient HttpRoutePlanner httpRoutePlanner,
                                                @ApacheFeignClient HttpClientConnectionManager connectionManager) {
    // Feign's connect and read timeouts are fixed here when the client is built, with the read
    // timeout becoming Apache's socket timeout.
    RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(options.connectTimeoutMillis())
            .setSocketTimeout(options.readTimeoutMillis())
            .build();

    return HttpClientBuilder.create()
            .setDefaultRequestConfig(requestConfig)
            .setDefaultCredentialsProvider(credentialsProvider)
            .setRoutePlanner(httpRoutePlanner)
            .setConnectionManager(connectionManager)
            .build();
  }

  /**
   * Override this method to change the connection cleaner configuration
   *
   * @param bind to bind a connection cleaner configuration to
   */
  protected void configureConnectionCleaner(LinkedBindingBuilder<ConnectionCleanerConfig> bind) {
    // Default cleaner settings: a 30-second interval and a 2-minute idle timeout.
    bind.toInstance(new ConnectionCleanerConfig(DEFAULT_CLEANER_INTERVAL, DEFAULT_CLEANER_IDLE_CONN_TIMEOUT));
  }

  /**
   * Override this method to change the ScheduledExecutorService configuration
   *
   * @param bindExecutor to bind a customized ScheduledExecutorService
   */
  protected void configureScheduledExecutorService(LinkedBindingBuilder<ScheduledExecutorService> bindExecutor) {
    bindExecutor.toInstance(new ManagedScheduledExecutorService() {
      @Override
      protected ScheduledExecutorService createDelegate() {
        // One daemon thread named connection-cleaner, so the scheduler does not keep the JVM
        // alive.
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("connection-cleaner")
                        .build()
        );
      }

      @Override
      protected TimeUnit getTimeUnit() {
        // Milliseconds is the unit paired with the 10000 shutdown timeout below.
        return TimeUnit.MILLISECONDS;
      }

      @Override
      protected long getShutdownTimeout() {
        return DEFAULT_CLEANER_SHUTDOWN_TIMEOUT;
      }

      @Override
      public String toString() {
        return "ConnectionCleanerScheduledExecutorService";
      }
    });
  }

  /**
   * Override this method to change the ConnectionManager configuration
   *
   * @param bind to bind a ConnectionManager configuration to
   */
  protected void configureConnectionManager(LinkedBindingBuilder<ConnectionManagerConfig> bind) {
    // Values for ConnectionManagerConfig, whose getters supply the per-route and total pool limits
    // in provideConnectionManager.
    bind.toInstance(new ConnectionManagerConfig(4, 20));
  }

  /**
   * Override this method to change the configuration of AuthInfo if needed
   *
   * @param authInfoMultibinder to bind AuthInfo to
   */
  protected void configureAuth(Multibinder<AuthInfo> authInfoMultibinder) {

  }
}
