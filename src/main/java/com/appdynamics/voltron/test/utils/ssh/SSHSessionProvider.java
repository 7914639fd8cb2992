/*
 * Supplies a JSch SSH session built from an SSHConfig and reuses it while it stays connected.
 * get() opens a new session when needed, adds password or key credentials, connects and may
 * forward a remote port. close() disconnects the cached session that get() stores.
 */
package com.appdynamics.voltron.test.utils.ssh;

import com.google.inject.Provider;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
@ToString(exclude = "session")
@RequiredArgsConstructor
class SSHSessionProvider implements Provider<Session>, AutoCloseable {
    /**
     * Cached between get() calls and left out of toString, so only the config is printed.
     */
    private Session session;
    @NonNull
    private final SSHConfig sshConfig;

    @Override
    public Session get() {
        if (session != null && session.isConnected()) {
            log.debug("found connected session for {}", sshConfig);
        } else {
            try {
                JSch jsch = new JSch();
                session = jsch.getSession(sshConfig.getUsername(), sshConfig.getHost(), sshConfig.getPort());

                // Runs after getSession assigns the field, because password authentication writes
                // to that session.
                addAuthenticationInformation(jsch);

                session.setConfig("StrictHostKeyChecking", sshConfig.getStrictHostKeyChecking());
                session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
                session.connect(sshConfig.getConnectTimeout());

                // forward the remote port back to the same local port when the host is not local
                int rPort = sshConfig.getRemoteForwardedPort();
                // A positive port on a host other than "localhost" forwards that remote port to
                // the same local port, e.g. 8080 to localhost:8080. Zero or a negative value skips
                // forwarding.
                if ((rPort > 0) && (!"localhost".equals(sshConfig.getHost()))) {
                    session.setPortForwardingR(rPort, "localhost", rPort);
                }
            } catch (JSchException e) {
                log.warn("Exception trying to connect to the server", e);
                // Wrapped as unchecked because Provider.get() declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        return session;
    }

    @Override
    public void close() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    public String getConnectionUrlString() {
        return String.format("%s:%d", sshConfig.getHost(), sshConfig.getPort());
    }

    /**
     * A non-empty password wins; otherwise the private key path is used and must be non-null.
     */
    private void addAuthenticationInformation(JSch jsch) throws JSchException {
        if (!StringUtils.isEmpty(sshConfig.getPassword())) {
            session.setPassword(sshConfig.getPassword());

            UserInfo userInfo = new RemoteUserInfo(sshConfig.getPassword());
            session.setUserInfo(userInfo);
        } else {
            String privateKeyPath = sshConfig.getPrivateKeyFilePath();
            // A leading tilde becomes the user.home property, e.g. "~/.ssh/id_rsa" turns into home
            // plus "/.ssh/id_rsa".
            if (privateKeyPath.startsWith("~")) {
                privateKeyPath = System.getProperty("user.home") + privateKeyPath.substring(1);
            }
            jsch.addIdentity(new File(privateKeyPath).getAbsolutePath(), sshConfig.getPrivateKeyPassphrase());
        }
    }
}
