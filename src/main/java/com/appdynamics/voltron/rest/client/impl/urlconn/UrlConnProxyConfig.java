/*
 * Immutable proxy settings for the URLConnection client: the Proxy to open connections through,
 * and an optional Proxy-Authorization value computed once up front rather than per request.
 */
package com.appdynamics.voltron.rest.client.impl.urlconn;

import com.google.common.base.Optional;

import java.beans.ConstructorProperties;
import java.net.Proxy;

import lombok.Data;
import lombok.NonNull;

/**
 * URLConnection Proxy Configuration.
 */
@Data
class UrlConnProxyConfig {

    /**
     * Shared instance used when no proxy is configured: direct connections and no proxy auth
     * header.
     */
    static final UrlConnProxyConfig NO_PROXY_CONFIG = new UrlConnProxyConfig(Proxy.NO_PROXY, Optional.<String>absent());

    private final @NonNull Proxy proxy;
    // Precalculated "Proxy-Authorization" header value
    private final @NonNull Optional<String> proxyAuth;

    @ConstructorProperties({"proxy", "proxyAuth"})
    public UrlConnProxyConfig(final @NonNull Proxy proxy, final @NonNull Optional<String> proxyAuth) {
        this.proxy = proxy;
        this.proxyAuth = proxyAuth;
    }
}
