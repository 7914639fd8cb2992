package com.appdynamics.voltron.rest.client.impl.urlconn;

import com.appdynamics.voltron.rest.client.VoltronFeign;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import feign.Client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Feign's HttpURLConnection client with the module's SSL settings, opening each connection through
 * the configured proxy.
 */
class UrlConnClientImpl extends Client.Default {
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

    private final UrlConnProxyConfig proxyConfig;

    @Inject
    UrlConnClientImpl(@VoltronFeign Optional<SSLContext> sslContext,
                      @VoltronFeign Optional<HostnameVerifier> hostnameVerifier,
                      UrlConnProxyConfig proxyConfig) {
        // Absent values leave the JVM's default socket factory and hostname verifier in place.
        super(sslContext.isPresent() ? sslContext.get().getSocketFactory() : null, hostnameVerifier.orNull());
        this.proxyConfig = proxyConfig;
    }

    @Override
    public HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxyConfig.getProxy());
        if (proxyConfig.getProxyAuth().isPresent()) {
            connection.setRequestProperty(PROXY_AUTHORIZATION, proxyConfig.getProxyAuth().get());
        }
        return connection;
    }
}
