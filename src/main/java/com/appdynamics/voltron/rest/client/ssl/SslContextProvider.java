/*
 * Creates an SSLContext for the injected protocol name, initialized with the single injected key
 * manager and trust manager. Each get() builds a new context. An unknown protocol or a failed init
 * is logged and rethrown as a ProvisionException.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SslContextProvider implements Provider<SSLContext> {
    private static final Logger log = LoggerFactory.getLogger(SslContextProvider.class);
    private final KeyManager keyManager;
    private final TrustManager trustManager;
    private final String protocol;

    @Inject
    SslContextProvider(@VoltronFeignSsl final KeyManager keyManager,
                       @VoltronFeignSsl final TrustManager trustManager,
                       @SslProtocol final String protocol) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.protocol = protocol;
    }

    @Override
    public SSLContext get() {
        try {
            final SSLContext context = SSLContext.getInstance(protocol);
            // Each array holds just the one injected manager, and the null random source makes the
            // context use the default SecureRandom.
            context.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager}, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // The same message is logged and then carried by the thrown exception.
            String errorMsg = "Failed to initialize configure SSL for secure connections.";
            log.error(errorMsg, e);
            throw new ProvisionException(errorMsg, e);
        }
    }

}
