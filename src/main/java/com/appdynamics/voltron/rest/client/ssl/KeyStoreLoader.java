/*
 * Loads a key store of the platform's default type from an optional file path, with an optional
 * password. A missing path gives an absent result rather than an error. Each read() opens the file
 * again and returns a new KeyStore. Any failure is logged and rethrown as a Guice
 * ProvisionException.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.google.common.base.Optional;
import com.google.inject.ProvisionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreLoader {

    private static final Logger log = LoggerFactory.getLogger(KeyStoreLoader.class);

    private final Optional<String> keyStorePath;

    private final Optional<String> keyStorePasswordOptional;

    KeyStoreLoader(@NonNull final Optional<String> keyStorePath, @NonNull final Optional<String> keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePasswordOptional = keyStorePassword;
    }

    public Optional<KeyStore> read() {
        // A present path must point to a readable store, because every failure past this check
        // throws instead of returning absent.
        if (this.keyStorePath.isPresent()) {
            try {
                File keystoreFile = new File(this.keyStorePath.get());
                // try-with-resources closes the stream on both the success and the failure path.
                try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // A null password lets KeyStore.load read the store without checking its
                    // integrity.
                    char[] keyStorePasswordCharArray = null;
                    if (this.keyStorePasswordOptional.isPresent()) {
                        keyStorePasswordCharArray = this.keyStorePasswordOptional.get().toCharArray();
                    }
                    keystore.load(fis, keyStorePasswordCharArray);
                    if (log.isDebugEnabled()) {
                        log.debug("Keystore file {} was successfully read.", this.keyStorePath.get());
                    }
                    return Optional.of(keystore);
                }
            } catch (FileNotFoundException e) {
                log.error("Keystore file {} was not found.", this.keyStorePath.get(), e);
                // A missing file gets its own log line and message before the general handler
                // below.
                throw new ProvisionException("Failed to find specified KeyStore file " + this.keyStorePath.get(), e);
            } catch (Throwable t) {
                log.error("Failed to read keystore file " + this.keyStorePath.get(), t);
                // Every other failure, such as a wrong password, an unreadable format or an Error,
                // is wrapped the same way.
                throw new ProvisionException("Failed to read specified KeyStore file " + this.keyStorePath.get(), t);
            }
        } else {
            return Optional.absent();
        }
    }

}
