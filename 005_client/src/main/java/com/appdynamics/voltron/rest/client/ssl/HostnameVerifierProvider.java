/*
 * Returns the JVM-wide default verifier. Under singleton scope it is fetched once, so later
 * default changes are not seen.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Provider;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

class HostnameVerifierProvider implements Provider<HostnameVerifier> {

    @Override
    public HostnameVerifier get() {

        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
