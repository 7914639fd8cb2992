/*
 * Checks server certificate chains for TLS clients against a PKIX trust manager built from an
 * optional key store, or from the platform default trust store when none is present. The
 * constructor builds the delegate once, and every trust check and the accepted-issuer list then go
 * to it. Server checks reject an empty chain up front, then log and rethrow any
 * CertificateException. Client checks pass through unchanged.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.common.annotations.VisibleForTesting;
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

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlexibleX509TrustManager implements X509TrustManager {

    private static final Logger log = LoggerFactory.getLogger(FlexibleX509TrustManager.class);

    private final boolean enforceFullValidation;

    @VisibleForTesting
    private final X509TrustManager delegate;

    @Inject
    FlexibleX509TrustManager(@FullChainValidation @NonNull final Boolean enforceFullValidation,
                             @FeignTrustStore @NonNull final Optional<KeyStore> keyStore) {
        this.enforceFullValidation = enforceFullValidation;
        if (enforceFullValidation) {
            log.info("Enforcing full SSL validation.");
        }
        if (keyStore.isPresent()) {
            log.info("Using custom keystore for SSL certificate validation.");
        } else {
            log.info("Using default keystore for SSL certificate validation.");
        }
        // Must be assigned before the trace loop below, which reads the accepted issuers through
        // the delegate.
        delegate = getTrustManager(keyStore);
        if (log.isTraceEnabled()) {
            log.trace("Accepted issuers:");
            for (final X509Certificate cert : getAcceptedIssuers()) {
                log.trace("    {}", cert.getIssuerX500Principal().getName());
            }
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] certificates, final String authType)
            throws CertificateException {
        delegate.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] certificates, final String authType)
            throws CertificateException {
        log.debug("X509Certificates: {}", (Object[]) certificates);

        try {
            // An IllegalArgumentException is not a CertificateException, so this case escapes the
            // catch below without the warning log.
            if (certificates == null || certificates.length == 0) {
                throw new IllegalArgumentException("Provided certificate chain was null or zero-length.");
            }

            if (enforceFullValidation) {
                delegate.checkServerTrusted(certificates, authType);
            } else {
                // Without full validation the validity period of each certificate is checked, and
                // the chain must still be trusted by the trust store.
                for (final X509Certificate certificate : certificates) {
                    // Throws CertificateExpiredException or CertificateNotYetValidException, both
                    // CertificateExceptions, so an out-of-date certificate is logged and rethrown
                    // before the trust store is consulted.
                    certificate.checkValidity();
                }
                delegate.checkServerTrusted(certificates, authType);
            }
        } catch (final CertificateException e) {
            log.warn("Certificate chain validation failed: " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }


    private X509TrustManager getTrustManager(final Optional<KeyStore> keyStore) {
        TrustManagerFactory factory;
        try {
            factory = TrustManagerFactory.getInstance("PKIX");
        } catch (NoSuchAlgorithmException e) {
            throw new ProvisionException("Could not instantiate trust manager", e);
        }

        try {
            // A null key store makes the factory use the platform's default trust store.
            factory.init(keyStore.orNull());
        } catch (KeyStoreException e) {
            throw new ProvisionException("Could not read the key store.", e);
        }

        TrustManager[] trustmanagers = factory.getTrustManagers();

        if (trustmanagers.length == 0) {
            throw new ProvisionException("No trust managers found");
        }

        // Only the first trust manager is used; this failure and those above surface as Guice
        // ProvisionExceptions while the object is being injected.
        return (X509TrustManager) trustmanagers[0];

    }

    /**
     * Package-private, so code in this package such as tests can inspect the delegate.
     */
    X509TrustManager getDelegate() {
        return delegate;
    }
}
