package com.appdynamics.voltron.rest.client.ssl;

import com.appdynamics.voltron.rest.client.VoltronFeign;
import com.google.common.base.Optional;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import lombok.NonNull;

/**
 * Configures a client-side (Feign) SSL Context, HostnameVerifier, TrustManager and KeyManager, and exposes the
 * SSL Context and HostnameVerifier under the given keys.
 */
@SuppressWarnings("UnusedDeclaration")
public class FeignSslClientModule extends PrivateModule {

    // Optional Bindings
    private final Key<Optional<HostnameVerifier>> hostnameVerifierKey;
    /**
     * Keys supplied by the caller; the only bindings that leave this private module.
     */
    private final Key<Optional<SSLContext>> sslContextKey;

    /**
     * Ctor - Binds optional hostnameVerifier & sslContext to the given keys
     *
     * @param sslContextKey      Key under which the feign client sslContext is exposed
     * @param hostnameVerifierKey Key under which the feign client hostnameVerifier is exposed
     */
    public FeignSslClientModule(final Key<Optional<HostnameVerifier>> hostnameVerifierKey,
                                final Key<Optional<SSLContext>> sslContextKey) {
        this.hostnameVerifierKey = hostnameVerifierKey;
        this.sslContextKey = sslContextKey;
    }

    @Override
    public final void configure() {
        // --- Configure the Feign-defined SSLContext, HostnameVerifier & TrustManager ---

        bind(HostnameVerifier.class)
                .annotatedWith(VoltronFeignSsl.class)
                .toProvider(HostnameVerifierProvider.class).in(Scopes.SINGLETON);

        // Scoped as a singleton, so every client sharing this injector uses one SSLContext.
        bind(SSLContext.class)
                .annotatedWith(VoltronFeignSsl.class)
                .toProvider(SslContextProvider.class).in(Scopes.SINGLETON);

        // Each configure hook gets an unfinished binding builder and must give it a target; an
        // annotated binding left without one fails injector creation.
        configureTrustManager();
        configureKeyManager();
        // Binding order is irrelevant here, since Guice resolves dependencies only when the
        // injector is built.
        configureSslProtocol(bind(String.class).annotatedWith(SslProtocol.class));

        // --- Bind the SSLContext / HostnameVerifier to the API Client ---

        bind(hostnameVerifierKey).to(Key.get(new TypeLiteral<Optional<HostnameVerifier>>() {
        }, VoltronFeignSsl.class));
        // Links the caller's keys to the Optional providers below, which always return a present
        // value.
        bind(sslContextKey).to(Key.get(new TypeLiteral<Optional<SSLContext>>() {
        }, VoltronFeignSsl.class));

        // All other bindings, including key and trust material, stay private to this module.
        expose(hostnameVerifierKey);
        expose(sslContextKey);
    }

    @Provides
    @VoltronFeignSsl
    private Optional<SSLContext> provideSslContext(final @VoltronFeignSsl SSLContext sslContext) {
        // Never absent; callers that do not install this module must bind an absent Optional
        // themselves.
        return Optional.of(sslContext);
    }

    @Provides
    @VoltronFeignSsl
    private Optional<HostnameVerifier> provideHostnameVerifier(final @VoltronFeignSsl HostnameVerifier hostnameVerifier) {
        return Optional.of(hostnameVerifier);
    }

    // --- "bind / configure-methods" to be overriden if needed ---

    protected void configureTrustStorePath(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    /**
     * Default is absent; overrides supply the trust store password.
     */
    protected void configureTrustStorePassword(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    /**
     * Default is absent; overrides supply the key store path.
     */
    protected void configureKeyStorePath(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    protected void configureKeyStorePassword(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    protected void configureKeyStorePrivateKeyPassword(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    protected void configureKeyManagerFactory(final LinkedBindingBuilder<KeyManagerFactory> bind) {
        // Unscoped, so each injection asks the provider for a new factory.
        bind.toProvider(DefaultKeyManagerFactoryProvider.class);
    }

    /**
     * Client authentication (mutual TLS) is off unless overridden.
     */
    protected void configureClientAuthenticationEnabled(final LinkedBindingBuilder<Boolean> bind) {
        // NOT in use as default implementation
        bind.toInstance(Boolean.FALSE);
    }

    protected void configureKeyStoreAlias(final LinkedBindingBuilder<Optional<String>> bind) {
        // NOT in use as default implementation
        bind.toInstance(Optional.<String>absent());
    }

    protected void configureFullChainValidationEnabled(final LinkedBindingBuilder<Boolean> bind) {
        // Full chain validation is on by default; with FALSE the chain must still be trusted, and
        // each certificate's validity period is checked too.
        bind.toInstance(Boolean.TRUE);
    }

    protected void configureSslProtocol(final LinkedBindingBuilder<String> bind) {
        // Default protocol; override to pin another.
        bind.toInstance("TLSv1.2");
    }

    private void configureTrustManager() {
        // One trust manager instance is shared by the whole module.
        bind(TrustManager.class).annotatedWith(VoltronFeignSsl.class).to(FlexibleX509TrustManager.class).in(Scopes.SINGLETON);

        configureFullChainValidationEnabled(bind(Boolean.class).annotatedWith(FullChainValidation.class));

        // TrustStore - Path (optional) & Password (optional !)
        configureTrustStorePath(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(TrustStorePath.class));
        configureTrustStorePassword(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(TrustStorePassword.class));
    }

    private void configureKeyManager() {

        configureKeyManagerFactory(bind(KeyManagerFactory.class).annotatedWith(FeignKeyStore.class));
        // The raw delegate is bound under @VoltronFeign and the wrapper under @VoltronFeignSsl.
        // Using the same annotation for both would make FlexibleX509KeyManager inject itself.
        bind(X509KeyManager.class).annotatedWith(VoltronFeign.class).toProvider(FlexibleX509KeyManagerProvider.class).in(Scopes.SINGLETON);
        bind(KeyManager.class).annotatedWith(VoltronFeignSsl.class).to(FlexibleX509KeyManager.class).in(Scopes.SINGLETON);

        // TypeLiteral<Boolean> is the same key as Boolean.class.
        configureClientAuthenticationEnabled(bind(new TypeLiteral<Boolean>() {
        }).annotatedWith(ClientAuthentication.class));

        // KeyStore - Path (optional) & Password (optional !)
        configureKeyStorePath(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(KeyStorePath.class));
        configureKeyStorePassword(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(KeyStorePassword.class));
        configureKeyStorePrivateKeyPassword(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(KeyStorePrivateKeyPassword.class));

        // Absent leaves alias choice entirely to the delegate.
        configureKeyStoreAlias(bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(ClientKeyAlias.class));
    }

    // --- Methods providing values that are actually NEEDED for our injectables to exist!  ---

    @Provides
    @FeignTrustStore @Singleton
    KeyStoreLoader provideKeyStoreLoaderForTrustStore(final @TrustStorePath @NonNull Optional<String> keyStorePath,
                                                    final @TrustStorePassword @NonNull Optional<String> keyStorePassword) {
        // Trust store and key store get separate loaders under distinct annotations, so each reads
        // its own path and password.
        return new KeyStoreLoader(keyStorePath, keyStorePassword);
    }

    @Provides @FeignTrustStore @Singleton
    Optional<KeyStore> provideTrustStore(final @FeignTrustStore @NonNull KeyStoreLoader keyStoreLoader) {
        // Singleton scope reads the store once and caches the result, an absent one included.
        return keyStoreLoader.read();
    }

    @Provides @FeignKeyStore @Singleton
    KeyStoreLoader provideKeyStoreLoaderForKeyStore(final @KeyStorePath @NonNull Optional<String> keyStorePath,
                                                    final @KeyStorePassword @NonNull Optional<String> keyStorePassword) {
        return new KeyStoreLoader(keyStorePath, keyStorePassword);
    }

    @Provides @FeignKeyStore @Singleton
    Optional<KeyStore> provideKeyStore(final @FeignKeyStore @NonNull KeyStoreLoader keyStoreLoader) {
        return keyStoreLoader.read();
    }
}
