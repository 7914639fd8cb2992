/*
 * Supplies Guice with an optional KeyStore loaded from an injected file path and optional
 * password. When no path is bound it yields absent. Otherwise it reads the file as the JVM's
 * default keystore type. Any failure is logged and rethrown as a ProvisionException, so the
 * injection that needed the keystore fails.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KeyStoreProvider implements Provider<Optional<KeyStore>> {

    private static final Logger log = LoggerFactory.getLogger(KeyStoreProvider.class);

    private final Optional<String> keyStorePath;
    private final Optional<String> keyStorePasswordOptional;

    @Inject
    KeyStoreProvider(@KeyStorePath @NonNull Optional<String> keyStorePath,
            @KeyStorePassword @NonNull Optional<String> keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePasswordOptional = keyStorePassword;
    }

    @Override
    public Optional<KeyStore> get() {

        if (keyStorePath.isPresent()) {
            try {
                File keystoreFile = new File(keyStorePath.get());

                FileInputStream fis = new FileInputStream(keystoreFile);
                // The format is the JVM's default keystore type, so the file must be in that
                // format or load will throw.
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                // When no password is configured, null is passed to load.
                char[] keyStorePasswordCharArray = null;
                if (keyStorePasswordOptional.isPresent()) {
                    keyStorePasswordCharArray = keyStorePasswordOptional.get().toCharArray();
                }

                keystore.load(fis, keyStorePasswordCharArray);
                if (log.isDebugEnabled()) {
                    log.debug("Keystore file {} was successfully read.", keyStorePath.get());
                }
                return Optional.of(keystore);
            } catch (FileNotFoundException e) {
                // This catch must come before the Throwable catch, because FileNotFoundException
                // is a subclass and ordering them otherwise would not compile.
                log.error("Keystore file {} was not found.", keyStorePath.get(), e);
                throw new ProvisionException("Failed to find specified KeyStore file " + keyStorePath.get(), e);
            } catch (Throwable t) {
                // A wrong password, a corrupt file or an unsupported format all end up here.
                log.error("Failed to read keystore file " + keyStorePath.get(), t);
                throw new ProvisionException("Failed to read specified KeyStore file " + keyStorePath.get(), t);
            }
        } else {
            // With no path configured, callers get absent rather than an exception.
            return Optional.absent();
        }
    }
}
