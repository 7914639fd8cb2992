/*
 * Supplies a fresh Apache HttpClient DefaultHostnameVerifier on each get(), checking server host
 * names during TLS handshakes.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Provider;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

class HostnameVerifierProvider implements Provider<HostnameVerifier> {

    @Override
    public HostnameVerifier get() {
        return new DefaultHostnameVerifier();
    }

}
