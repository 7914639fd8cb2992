package com.appdynamics.voltron.rest.client.impl.urlconn;

import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

import lombok.NonNull;

/**
 * A Utility class that *should be* consistent with the Apache Client's behavior:
 * To generate credentials (i.e. - the "Authorization" header) using the "BASIC" scheme.
 */
class BasicSchemeAuthentication {

    private static final String BASIC_SCHEME_PREFIX = "Basic ";
    private static final Joiner AUTH_JOINER = Joiner.on(":");

    /**
     * Generates a "Behavior-compatible" ("Basic" prefix) Basic Auth header
     * @param username the user
     * @param password the password - DO NOT log this value!
     * @return the value to be set as the 'Authorization' header
     */
    String create(final @NonNull String username, final @NonNull String password) {
        // Username and password are joined with a colon, e.g. "user" and "pass" give "user:pass".
        final String authValStr = AUTH_JOINER.join(username, password);
        // getBytes() uses the platform default charset. Example: "user:pass" yields "Basic
        // dXNlcjpwYXNz".
        return BASIC_SCHEME_PREFIX + BaseEncoding.base64().encode(authValStr.getBytes());
    }
}
