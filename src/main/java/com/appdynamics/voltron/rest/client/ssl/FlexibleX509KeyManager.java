/*
 * Wraps an X509KeyManager so that choosing the client certificate can be pinned to a configured
 * alias; every other method passes straight through to the delegate. Without an alias,
 * chooseClientAlias defers to the delegate. With one, it walks the requested key types in order
 * and lists the delegate's client aliases for each. It returns the first alias that equals the
 * configured one or ends with "." plus it, or null when none match; to JSSE a null alias means no
 * client certificate is sent.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.appdynamics.voltron.rest.client.VoltronFeign;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provided a given Key (String value alias) "Decorates" the "underlying" {@link X509KeyManager}
 */
class FlexibleX509KeyManager implements X509KeyManager {

    private static final Logger log = LoggerFactory.getLogger(FlexibleX509KeyManager.class);

    private final X509KeyManager delegate;
    /**
     * Absent means no pinning; the delegate's own choice is used.
     */
    private final Optional<String> keyAliasOpt;

    @Inject
    FlexibleX509KeyManager(final @VoltronFeign X509KeyManager delegate,
                           final @ClientKeyAlias @NonNull Optional<String> keyAliasOpt) {
        this.keyAliasOpt = keyAliasOpt;
        this.delegate = delegate;
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] principals) {
        return delegate.getClientAliases(keyType, principals);
    }

    /**
     * Total delegation unless a given `keyAlias` was given
     */
    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] principals, final Socket socket) {

        if (!keyAliasOpt.isPresent()) {
            // Default
            final String chosenAlias = delegate.chooseClientAlias(keyTypes, principals, socket);
            log.debug("Client Authentication - KeyStore alias chosen is: {}", chosenAlias);
            return chosenAlias;
        }

        // With an alias pinned, null or empty keyTypes returns null right away; the delegate is
        // not consulted.
        if (keyTypes == null || keyTypes.length == 0) {
            log.warn("Failing attempt to choose client key alias without any given keyTypes");
            return null;
        }

        // Specific
        final String keyAlias = keyAliasOpt.get();

        for (final String keyType : keyTypes) {
            // Key types are tried in the given order and aliases in the delegate's order, so with
            // keyTypes ["RSA", "EC"] and a match under both, the RSA alias wins.
            String[] keyAliases = getClientAliases(keyType, principals);
            // The delegate returns null when it has no alias of this key type; the search moves on
            // to the next type.
            if (keyAliases == null) {
                log.debug("Attempt to search client key Aliases of keyType: " + keyType + " returned nothing.");
                continue;
            }
            log.debug("Attempt to search client key Aliases of keyType: {} returned: {}", keyType, Arrays.toString(keyAliases));

            for (final String candidateKeyAlias : keyAliases) {
                if (matchAlias(keyAlias, candidateKeyAlias)) {
                    log.info("Matched and selected Key alias: {}", candidateKeyAlias);
                    return candidateKeyAlias;
                }
            }
        }

        log.info("Could not find matching Client Key with alias: {}", keyAliasOpt);

        return null;
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] principals) {
        return delegate.getServerAliases(keyType, principals);
    }

    /**
     * Delegates to the underlying key manager
     */
    @Override
    public String chooseServerAlias(final String keyType, final Principal[] principals, final Socket socket) {
        return delegate.chooseServerAlias(keyType, principals, socket);
    }

    /**
     * Delegates to the underlying key manager
     */
    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return delegate.getPrivateKey(alias);
    }

    /**
     * Case-sensitive. For keyAlias "client": "client" matches, "store.client" matches, "myclient"
     * fails (no dot before the suffix) and "cli" fails (shorter).
     */
    private boolean matchAlias(final String keyAlias, final String candidateKeyAlias) {
        // Quick fail if less chars
        if (candidateKeyAlias == null || candidateKeyAlias.length() < keyAlias.length()) {
            return false;
        }

        // Exact match
        if (candidateKeyAlias.length() == keyAlias.length()) {
            // Equal length leaves only exact equality, since a dotted suffix needs at least one
            // extra character.
            return candidateKeyAlias.equals(keyAlias);
        }

        // candidateKeyAlias.length() > keyAlias.length()
        // --> match the alias as the suffix following a dot
        return candidateKeyAlias.endsWith("." + keyAlias);
    }
}
