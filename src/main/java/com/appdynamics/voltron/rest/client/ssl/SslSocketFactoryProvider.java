/*
 * Hands out the socket factory of the injected singleton SSLContext. Sockets it creates use that
 * context's protocol and trust manager.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class SslSocketFactoryProvider implements Provider<SSLSocketFactory> {

    private final SSLContext sslContext;

    @Inject
    SslSocketFactoryProvider( @VoltronFeignSsl SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public SSLSocketFactory get() {
        return sslContext.getSocketFactory();
    }

}
