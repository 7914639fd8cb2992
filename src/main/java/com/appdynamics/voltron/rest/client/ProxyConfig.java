package com.appdynamics.voltron.rest.client;

import com.google.common.base.Optional;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.NonNull;
import lombok.ToString;

/**
 * The HTTP proxy that a client's requests go through, with its credentials if it asks for them.
 */
@Data
public class ProxyConfig {
    private final @NonNull String hostname;
    private final int port;
    private final @NonNull Optional<Auth> auth;

    @ConstructorProperties({"hostname", "port", "auth"})
    public ProxyConfig(final @NonNull String hostname, final int port, final @NonNull Optional<Auth> auth) {
        this.hostname = hostname;
        this.port = port;
        this.auth = auth;
    }

    /**
     * Basic credentials for the proxy. With preemptive auth they go out on the first request rather
     * than after the proxy's challenge.
     */
    @Data
    @ToString(exclude = "password")
    public static class Auth {
        private final @NonNull String username;
        private final @NonNull String password;
        private final boolean preemptiveAuth;

        @ConstructorProperties({"username", "password", "preemptiveAuth"})
        public Auth(final @NonNull String username, final @NonNull String password, final boolean preemptiveAuth) {
            this.username = username;
            this.password = password;
            this.preemptiveAuth = preemptiveAuth;
        }
    }
}
