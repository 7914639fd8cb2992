/*
 * Creates a KeyManagerFactory for the JVM's default key manager algorithm on each get().
 * NoSuchAlgorithmException is wrapped in a Guice ProvisionException naming that algorithm, so the
 * failure appears at injection time.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Provider for the Default KeyManagerFactory
 */
class DefaultKeyManagerFactoryProvider implements Provider<KeyManagerFactory> {

    @Override
    public KeyManagerFactory get() {
        final String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        try {
            return KeyManagerFactory.getInstance(defaultAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProvisionException("Could not find algorithm " + defaultAlgorithm, e);
        }
    }
}
