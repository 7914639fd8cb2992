/*
 * Builds the SSLContext for the configured protocol name, with trust decided by the injected
 * VoltronFeignSsl trust manager.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class SslContextProvider implements Provider<SSLContext> {

    private final TrustManager trustManager;
    private final String protocol;

    @Inject
    SslContextProvider( @VoltronFeignSsl TrustManager trustManager, @SslProtocol String protocol) {

        this.trustManager = trustManager;
        this.protocol = protocol;
    }

    @Override
    public SSLContext get() {
        try {
            final SSLContext context = SSLContext.getInstance( protocol);
            // With null key managers and null randomness, JSSE picks the installed providers'
            // default key manager and SecureRandom; only the trust side is customized.
            context.init( null, new TrustManager[] {trustManager}, null);
            return context;
        } catch (final NoSuchAlgorithmException | KeyManagementException except) {
            final String errorMsg = "Failed to initialize configure SSL for secure connections.";
            log.error( errorMsg, except);
            throw new ProvisionException( errorMsg, except);
        }
    }

}
