/*
 * Loads the key store file named by the KeyStorePath binding, using the optional KeyStorePassword
 * binding, and returns it wrapped in Optional. When no path is bound it returns absent and reads
 * nothing. Under the singleton binding in FeignSslClientModule the file is read at most once per
 * injector.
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

import lombok.extern.slf4j.Slf4j;

@Slf4j
class KeyStoreProvider implements Provider<Optional<KeyStore>> {

    private final Optional<String> keyStorePath;
    private final Optional<String> keyStorePasswordOptional;

    @Inject
    KeyStoreProvider( @KeyStorePath Optional<String> keyStorePath, @KeyStorePassword Optional<String> keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePasswordOptional = keyStorePassword;
    }

    @Override
    public Optional<KeyStore> get() {
        if (keyStorePath.isPresent()) {
            try {
                final File keystoreFile = new File( keyStorePath.get());
                final FileInputStream fis = new FileInputStream( keystoreFile);
                // The store type is the JVM default, so the file must be in that format for load
                // to succeed.
                final KeyStore keystore = KeyStore.getInstance( KeyStore.getDefaultType());

                // When no password is bound, null is passed; KeyStore.load accepts that and skips
                // the integrity check.
                char[] keyStorePasswordCharArray = null;
                if (keyStorePasswordOptional.isPresent()) {
                    keyStorePasswordCharArray = keyStorePasswordOptional.get().toCharArray();
                }

                try {
                    keystore.load( fis, keyStorePasswordCharArray);
                } finally {
                    fis.close();
                }
                if (log.isDebugEnabled()) {
                    log.debug( "Keystore file {} was successfully read.", keyStorePath.get());
                }
                return Optional.of( keystore);
            } catch (final FileNotFoundException e) {
                log.error( "Keystore file {} was not found.", keyStorePath.get(), e);
                throw new ProvisionException( "Failed to find specified KeyStore file " + keyStorePath.get(), e);
            } catch (final Throwable t) {
                log.error( "Failed to read keystore file " + keyStorePath.get(), t);
                throw new ProvisionException( "Failed to read specified KeyStore file " + keyStorePath.get(), t);
            }
        }

        return Optional.absent();
    }
}
