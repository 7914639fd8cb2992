package com.appdynamics.voltron.rest.client.proxy;

import com.google.common.base.Optional;

import java.net.Proxy;

import lombok.Data;

import static com.google.common.base.Optional.absent;

/**
 * Contains the configuration describing a client connecting through a proxy
 * to a server.
 */
@Data
public class ProxyConfiguration {

    public static final ProxyConfiguration NO_PROXY_CONFIG = new ProxyConfiguration( Proxy.NO_PROXY, absent());

    private final Proxy proxy;
    private final Optional<String> proxyAuth;
}
