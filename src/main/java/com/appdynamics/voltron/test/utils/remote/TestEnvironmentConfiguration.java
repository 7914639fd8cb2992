/*
 * Describes where a test runs. A present RemoteServer means remote, and an absent one means local,
 * with LOCAL_CONFIG as the shared local instance.
 */
package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.ssh.RemoteServer;
import com.google.common.base.Optional;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class TestEnvironmentConfiguration {
    @ConstructorProperties("remoteServerOptional")
    public TestEnvironmentConfiguration(Optional<RemoteServer> remoteServerOptional) {
        this.remoteServerOptional = remoteServerOptional;
    }

    public static final TestEnvironmentConfiguration LOCAL_CONFIG = new TestEnvironmentConfiguration(Optional.<RemoteServer>absent());
    private final Optional<RemoteServer> remoteServerOptional;

    public boolean isRemoteTest() {
        return remoteServerOptional.isPresent();
    }

    public RemoteServer getRemoteServer() {
        // Guava's Optional.get throws IllegalStateException when absent, so check isRemoteTest
        // first.
        return remoteServerOptional.get();
    }


}
