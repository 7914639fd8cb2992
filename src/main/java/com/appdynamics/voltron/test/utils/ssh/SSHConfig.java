package com.appdynamics.voltron.test.utils.ssh;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * How to reach one SSH server: with a password, or with the private key file when no password is given.
 */
@Data
@ToString(exclude = {"password", "privateKeyPassphrase"})
public class SSHConfig {
    private String host;
    private int port = 22;
    private String username;
    private String password;
    private String privateKeyFilePath;
    private String privateKeyPassphrase;
    /**
     * JSch's "StrictHostKeyChecking" value: "yes", "no" or "ask".
     */
    private String strictHostKeyChecking = "no";
    /**
     * Milliseconds, for the session and for each channel.
     */
    private int connectTimeout = 30000;
    /**
     * When above zero, the remote port forwarded back to the same local port.
     */
    private int remoteForwardedPort;

    /**
     * Reads a JSON array of configurations.
     */
    public static Collection<SSHConfig> loadConfigFromStream(InputStream inputStream) throws IOException {
        return new ObjectMapper().readValue(inputStream, new TypeReference<List<SSHConfig>>() {
        });
    }
}
