/*
 * Immutable value that ties an auth scope to its scheme, its credentials, a preemptive flag and
 * the http or https scheme of the host it is cached under. Nulls are rejected, and preemptive
 * entries must carry a scheme that is already complete.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

@Value
@NonFinal
public class AuthInfo {
  AuthScope authScope;
  AuthScheme authScheme;
  Credentials credentials;
  boolean preemptive;
  String hostScheme;

  public AuthInfo(final @NonNull AuthScope authScope,
                  final @NonNull AuthScheme authScheme,
                  final @NonNull Credentials credentials,
                  boolean preemptive) {
    // Defaults to a plain http host scheme.
    this(authScope, authScheme, credentials, preemptive, false);
  }

  public AuthInfo(final @NonNull AuthScope authScope,
                  final @NonNull AuthScheme authScheme,
                  final @NonNull Credentials credentials,
                  boolean preemptive,
                  boolean isHttps) {
    if (authScope == null) {
      throw new NullPointerException("authScope");
    }

    if (authScheme == null) {
      throw new NullPointerException("authScheme");
    }

    if (credentials == null) {
      throw new NullPointerException("credentials");
    }

    // A preemptive entry is cached and sent before any challenge arrives, so its scheme must
    // already be complete.
    if (preemptive && !authScheme.isComplete()) {
      throw new IllegalArgumentException("The authentication scheme has to appear complete. " +
              "See for example PreemptiveBasicAuthScheme.");
    }

    this.authScope = authScope;
    this.authScheme = authScheme;
    this.credentials = credentials;
    this.preemptive = preemptive;
    this.hostScheme = isHttps ? "https" : "http";
  }
}
