/*
 * Registers Guice bindings that build an SSL socket factory and a hostname verifier, exposed under
 * the annotation the caller passes in. The internal pieces (SSL context, trust manager and
 * optional key store) are bound under VoltronFeignSsl. Every binding is a singleton, so each
 * injector builds the key store, then the trust manager, then the context, then the socket
 * factory, once each. Four protected hooks supply the key store path, key store password,
 * full-chain flag and protocol. Subclasses override them to change those values, while
 * configureSsl itself stays final.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;

import java.lang.annotation.Annotation;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.NonNull;

import static com.google.common.base.Optional.absent;
import static java.lang.Boolean.TRUE;

public class FeignSslClientModule implements SslModule {


    /**
     * Adds the SSL configuration to the injection binder.
     *
     * @param binder the Binder object to configure.
     * @param bindingAnnotation the annotation the hostname verifier and socket factory are bound with.
     */
    @Override
    public final void configureSsl( @NonNull Binder binder, @NonNull Class<? extends Annotation> bindingAnnotation) {

        binder.bind( HostnameVerifier.class).annotatedWith( bindingAnnotation).toProvider( HostnameVerifierProvider.class).in( Scopes.SINGLETON);
        binder.bind( SSLSocketFactory.class).annotatedWith( bindingAnnotation).toProvider( SslSocketFactoryProvider.class).in( Scopes.SINGLETON);
        // These keys use the fixed VoltronFeignSsl tag rather than bindingAnnotation. Calling
        // configureSsl twice on the same binder would therefore bind them twice, which Guice
        // rejects.
        binder.bind( SSLContext.class).annotatedWith( VoltronFeignSsl.class).toProvider( SslContextProvider.class).in( Scopes.SINGLETON);
        binder.bind( TrustManager.class).annotatedWith( VoltronFeignSsl.class).to( FlexibleX509TrustManager.class).in( Scopes.SINGLETON);

        binder.bind( new TypeLiteral<Optional<KeyStore>>(){}).annotatedWith( VoltronFeignSsl.class)
            .toProvider( KeyStoreProvider.class).in( Scopes.SINGLETON);
        configureKeyStorePath( binder.bind( new TypeLiteral<Optional<String>>(){}).annotatedWith( KeyStorePath.class));
        configureKeyStorePassword( binder.bind( new TypeLiteral<Optional<String>>(){}).annotatedWith( KeyStorePassword.class));
        configureFullChainValidationEnabled( binder.bind( Boolean.class).annotatedWith( FullChainValidation.class));
        configureSslProtocol( binder.bind( String.class).annotatedWith( SslProtocol.class));
    }

    /**
     * An override must give the builder a target. With the default absent path, KeyStoreProvider
     * yields no key store and the trust manager uses the JVM default trust material.
     */
    protected void configureKeyStorePath( LinkedBindingBuilder<Optional<String>> bind) {

        bind.toInstance( absent());
    }

    protected void configureKeyStorePassword( LinkedBindingBuilder<Optional<String>> bind) {

        bind.toInstance( absent());
    }

    protected void configureFullChainValidationEnabled( LinkedBindingBuilder<Boolean> bind) {

        bind.toInstance( TRUE);
    }


    protected void configureSslProtocol( LinkedBindingBuilder<String> bind) {

        bind.toInstance( "TLSv1.2");
    }
}
