package com.appdynamics.voltron.rest.client.impl.apache;

import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic auth scheme that is initialized up front with a "BASIC" challenge for one of the HTTP Auth headers,
 * so that credentials can be sent preemptively
 */
public class PreemptiveBasicAuthScheme extends BasicScheme {
    private static final Logger log = LoggerFactory.getLogger(PreemptiveBasicAuthScheme.class);

    protected PreemptiveBasicAuthScheme(final String authChallengeHeader) {
        try {
            // Feeding a made-up "BASIC" challenge marks the scheme as already challenged, so
            // credentials go out with the first request instead of after a 401 or 407.
            processChallenge(new BasicHeader(authChallengeHeader, "BASIC "));
        } catch (MalformedChallengeException e) {
            // The instance is still returned, just without the preset challenge.
            log.warn("Unexpected exception", e);
        }
    }

    public static PreemptiveBasicAuthScheme forWww() {
        return new PreemptiveBasicAuthScheme("WWW-Authenticate");
    }

    public static PreemptiveBasicAuthScheme forProxy() {
        return new PreemptiveBasicAuthScheme("Proxy-Authenticate");
    }
}
