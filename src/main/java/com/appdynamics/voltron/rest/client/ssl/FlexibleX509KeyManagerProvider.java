/*
 * Builds the X509 key manager for outgoing TLS connections from an injected KeyManagerFactory.
 * get() uses the injected key store only when client authentication is enabled, and pairs it with
 * the private key password only when both are present. It then initializes the factory and returns
 * the first key manager it offers. Key store failures and an empty result are both raised as Guice
 * ProvisionException.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.appdynamics.voltron.utils.annotations.Nullable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import lombok.NonNull;

class FlexibleX509KeyManagerProvider implements Provider<X509KeyManager> {

    /**
     * Shared by every get() call, and each call initializes it again, so the managers returned
     * always come from the latest init.
     */
    private final KeyManagerFactory keyManagerFactory;
    private final Optional<KeyStore> keyStore;
    private final Optional<String> privateKeyPassword;
    private final boolean clientAuthenticationEnabled;

    @Inject
    FlexibleX509KeyManagerProvider(@ClientAuthentication @NonNull final Boolean clientAuthenticationEnabled,
                                   @FeignKeyStore KeyManagerFactory keyManagerFactory,
                                   @FeignKeyStore @NonNull Optional<KeyStore> keyStore,
                                   @KeyStorePrivateKeyPassword @NonNull Optional<String> privateKeyPassword) {
        this.clientAuthenticationEnabled = clientAuthenticationEnabled;
        this.keyManagerFactory = keyManagerFactory;
        this.keyStore = keyStore;
        this.privateKeyPassword = privateKeyPassword;
    }

    @Override
    public X509KeyManager get() {
        try {
            final Optional<KeyStore> factoryKeyStore;
            // With client authentication off, the configured store is ignored, so the factory gets
            // a null store even when a store was loaded.
            if (Boolean.TRUE.equals(clientAuthenticationEnabled)) {
                factoryKeyStore = keyStore;
            } else {
                factoryKeyStore = Optional.absent();
            }

            char[] privateKeyPasswordCharArr = null;
            // The password goes only with a store: for example, authentication off with both store
            // and password present leads to init(null, null).
            if (factoryKeyStore.isPresent() && this.privateKeyPassword.isPresent()) {
                privateKeyPasswordCharArr = this.privateKeyPassword.get().toCharArray();
            }
            initKeyManagerFactory(factoryKeyStore.orNull(), privateKeyPasswordCharArr);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new ProvisionException("Could not read the key store.", e);
        }

        KeyManager[] keyManagers = getKeyManagers();

        // An empty array becomes a ProvisionException; otherwise only the first manager is used,
        // and the cast needs it to implement X509KeyManager.
        if (keyManagers.length == 0) {
            throw new ProvisionException("No key managers found");
        }

        return (X509KeyManager) keyManagers[0];
    }

    @VisibleForTesting
    void initKeyManagerFactory(@Nullable final KeyStore keystore, final char[] privateKeyPasswordCharArr)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        keyManagerFactory.init(keystore, privateKeyPasswordCharArr);
    }

    @VisibleForTesting
    KeyManager[] getKeyManagers() {
        return keyManagerFactory.getKeyManagers();
    }

}
