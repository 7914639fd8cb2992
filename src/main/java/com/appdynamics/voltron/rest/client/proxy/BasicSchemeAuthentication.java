package com.appdynamics.voltron.rest.client.proxy;

import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

import lombok.NonNull;

/**
 * Provides basic scheme authentication helper methods for
 * creating authentication strings.
 */
public class BasicSchemeAuthentication {

    private static final String BASIC_SCHEME_PREFIX = "Basic ";
    static final Joiner AUTH_JOINER = Joiner.on(":");

    /**
     * Builds a string that can be included in header to authenticate using basic
     * scheme. The username and password are base64 encoded here.
     *
     * @param username the username to authorize with.
     * @param password the password corresponding to the user specified.
     * @return a string that can be placed into a header to authenticate with.
     */
    public String create( @NonNull String username,
                          @NonNull String password) {

        return BASIC_SCHEME_PREFIX + BaseEncoding.base64().encode( AUTH_JOINER.join( username, password).getBytes());
    }
}
