/*
 * Immutable pair of pool limits for the Apache connection manager: a cap per route and a cap over
 * all routes. @ConstructorProperties lets bean-aware binders build it through the constructor by
 * parameter name.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import java.beans.ConstructorProperties;

import lombok.Data;

/**
 * Configuration object for the Apache connection manager
 */
@Data
public class ConnectionManagerConfig {
    private final int maxConnectionsPerRoute;
    private final int maxConnectionsTotal;

    @ConstructorProperties(value = {
            "maxConnectionsPerRoute", "maxConnectionsTotal"
    })
    public ConnectionManagerConfig(final int maxConnectionsPerRoute, final int maxConnectionsTotal) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        this.maxConnectionsTotal = maxConnectionsTotal;
    }
}
