/*
 * Wraps the platform's default X509 trust manager, built over an optional custom key store, and
 * adds logging plus a per-certificate expiry check for server chains. Client checks and accepted
 * issuers go straight to the delegate.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.ProvisionException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementation of X509TrustManager that allows a flag to either check certificate
 * expiration along with the chain of trust, or whole chain validation.
 */
@Slf4j
class FlexibleX509TrustManager implements X509TrustManager {

    private final boolean enforceFullValidation;
    private final X509TrustManager delegate;

    @Inject
    FlexibleX509TrustManager( @FullChainValidation Boolean enforceFullValidation, @VoltronFeignSsl Optional<KeyStore> keyStore) {

        if (enforceFullValidation) {
            log.info( "Enforcing full SSL validation.");
        }

        if (keyStore.isPresent()) {
            log.info( "Using custom keystore for SSL certificate validation.");
        } else {
            log.info( "Using default keystore for SSL certificate validation.");
        }

        this.enforceFullValidation = enforceFullValidation;
        // Must run before the issuer loop below, because getAcceptedIssuers reads the delegate
        // field and would hit null otherwise.
        this.delegate = getTrustManager( keyStore);

        log.debug( "Accepted issuers:");
        for (final X509Certificate cert : getAcceptedIssuers()) {
            log.debug( "    {}", cert.getIssuerX500Principal().getName());
        }
    }

    @Override
    public void checkClientTrusted( final X509Certificate[] certificates, final String authType) throws CertificateException {

        this.delegate.checkClientTrusted( certificates, authType);
    }

    @Override
    public void checkServerTrusted( final X509Certificate[] certificates, final String authType) throws CertificateException {

        log.debug( "X509Certificates: {}", (Object[])certificates);

        try {

            // This IllegalArgumentException is not a CertificateException, so it leaves through
            // the catch below without the warning log.
            if ((certificates == null) || (certificates.length == 0)) {
                throw new IllegalArgumentException( "Provided certificate chain was null or zero-length.");
            }

            // When the flag is true, only the delegate judges the chain. When it is false, each
            // certificate's validity dates are checked first, so an expired certificate fails with
            // checkValidity's exception before the delegate runs; the delegate still checks the
            // chain afterward.
            if (enforceFullValidation) {

                this.delegate.checkServerTrusted( certificates, authType);
            } else {

                for (final X509Certificate certificate : certificates) {
                    certificate.checkValidity();
                }
                this.delegate.checkServerTrusted( certificates, authType);
            }
        } catch (CertificateException e) {

            // Logs the failure and rethrows it, so the caller still receives the original
            // CertificateException.
            log.warn( "Certificate chain validation failed: " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        return this.delegate.getAcceptedIssuers();
    }

    private static X509TrustManager getTrustManager( Optional<KeyStore> keyStore) {

        final TrustManagerFactory factory;
        try {

            factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
        } catch (final NoSuchAlgorithmException except) {

            throw new ProvisionException( "Could not instantiate trust manager", except);
        }

        try {

            // An absent key store passes null, which makes the factory fall back to the JVM
            // default trust material.
            factory.init( keyStore.orNull());
        } catch (final KeyStoreException except) {

            throw new ProvisionException( "Could not read the key store.", except);
        }

        final TrustManager[] trustmanagers = factory.getTrustManagers();

        if (0 == trustmanagers.length) {

            throw new ProvisionException( "No trust managers found");
        }

        // Only the first manager is used, and it is cast to X509TrustManager without a type check.
        return (X509TrustManager)trustmanagers[0];
    }
}
