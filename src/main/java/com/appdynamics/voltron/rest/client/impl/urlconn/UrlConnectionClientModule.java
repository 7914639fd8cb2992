/*
 * Private Guice module that binds the caller-chosen Client key to UrlConnClientImpl and exposes
 * only that key. BasicSchemeAuthentication and the provided UrlConnProxyConfig stay internal to
 * the module. The provider method turns the optional ProxyConfig into a UrlConnProxyConfig and
 * encodes any proxy credentials once, when it is provisioned.
 */
package com.appdynamics.voltron.rest.client.impl.urlconn;

import com.appdynamics.voltron.rest.client.ProxyConfig;
import com.appdynamics.voltron.rest.client.VoltronFeign;
import com.google.common.base.Optional;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import feign.Client;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Module that provides a URLConnection-Based-Implementation of the feign Client.
 */
public class UrlConnectionClientModule extends PrivateModule {

    private final Key<Client> clientKey;

    public UrlConnectionClientModule(final Key<Client> clientKey) {
        this.clientKey = clientKey;
    }

    @Override
    protected void configure() {

        bind(clientKey).to(UrlConnClientImpl.class);
        bind(BasicSchemeAuthentication.class);

        // Exposing only the key keeps the other bindings private, so installing the module twice
        // with different keys does not clash.
        expose(clientKey);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Provides
    private UrlConnProxyConfig provideUrlConnProxyConfig(final @VoltronFeign Optional<ProxyConfig> proxyConfigOpt,
                                                         final BasicSchemeAuthentication scheme) {
        // With no ProxyConfig bound as present, the shared no-proxy instance is returned and no
        // header is built.
        if (!proxyConfigOpt.isPresent()) {
            return UrlConnProxyConfig.NO_PROXY_CONFIG;
        }

        final ProxyConfig proxyConfig = proxyConfigOpt.get();
        // The InetSocketAddress(String, int) constructor tries to resolve the hostname right away,
        // at provision time.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxyConfig.getHostname(), proxyConfig.getPort()));

        Optional<String> authOpt = Optional.<String>absent();
        if (proxyConfig.getAuth().isPresent()) {
            final ProxyConfig.Auth proxyAuth = proxyConfig.getAuth().get();
            // For example, username "u" and password "p" give "Basic " followed by base64 of
            // "u:p".
            authOpt = Optional.of(scheme.create(proxyAuth.getUsername(), proxyAuth.getPassword()));
        }

        return new UrlConnProxyConfig(proxy, authOpt);

    }
}
