/*
 * Gives JUnit tests a set of environment configurations, either one local entry or one remote
 * entry per SSH server config. The local or remote choice and the controller host come from system
 * properties read once when the class loads. Each call to before() rebuilds the set. In the remote
 * case it reads SSH configs from a classpath resource, preferring the override resource when it
 * exists. It stamps each config with controllerPort and wraps it in a RemoteServer. Tests then
 * read the set through the getter or getSingleEnvironmentConfigurationOrFail.
 */
package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.ssh.RemoteServer;
import com.appdynamics.voltron.test.utils.ssh.SSHConfig;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.junit.Assert;
import org.junit.rules.ExternalResource;

/**
 * An ExternalResource that can be used as a rule or a class rule in JUnit tests.
 * It abstracts reading configuration of the test environment (whether local, remote or multiple-remote).
 *
 */
@Slf4j
public class RemoteCapableTestRule extends ExternalResource {
    private static final int JUST_ONE = 1;

    private static final String RUN_REMOTE_TESTS = "run.remote.tests";
    private static final String RUN_REMOTE_CONTROLLER_HOST = "run.remote.controller.host";

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case. It is read
     * once at class load, so setting the property later has no effect.
     */
    private static final boolean IS_REMOTE = Boolean.getBoolean(RUN_REMOTE_TESTS);
    private static final Optional<String> REMOTE_CONTROLLER_HOST = Optional.fromNullable(System.getProperty(RUN_REMOTE_CONTROLLER_HOST));
    private static final String REMOTE_SERVERS_CONFIG_OVERRIDE = "test-local.json";

    @NonNull
    private final String serverConfigFileName;
    private final int controllerPort;

    @Getter
    private Set<TestEnvironmentConfiguration> environmentConfigurations = Collections.emptySet();

    public RemoteCapableTestRule(String serverConfigFileName) {
        this.serverConfigFileName = serverConfigFileName;
        // With this constructor, every remote config gets 0 passed to setRemoteForwardedPort.
        this.controllerPort = 0;
    }

    public TestEnvironmentConfiguration getSingleEnvironmentConfigurationOrFail() {
        // Passes only for exactly one entry. Zero entries, or two remote configs in the resource,
        // raise an AssertionError.
        Assert.assertEquals("Incorrect number of environment configurations were found", JUST_ONE, environmentConfigurations.size());
        return environmentConfigurations.iterator().next();
    }

    @Override
    public void before() throws IOException {
        // Replaces the previous set and creates new RemoteServer instances on every call.
        environmentConfigurations = readEnvironmentConfigurations();
    }

    @Override
    public void after() {
    }

    public static String getControllerHostOrDefault(@NonNull String defaultHost) {
        return REMOTE_CONTROLLER_HOST.or(defaultHost);
    }

    public static Optional<String> getControllerHost() {
        return REMOTE_CONTROLLER_HOST;
    }

    private boolean isConfigOverrideExists() {
        // The name has no leading slash, so Class.getResource resolves it relative to this class's
        // package.
        return RemoteCapableTestRule.class.getResource(REMOTE_SERVERS_CONFIG_OVERRIDE) != null;
    }

    /**
     * Read the remote server configurations, preferring the override resource when it exists.
     */
    private Collection<SSHConfig> readRemoteConfigs() throws IOException {
        String serverConfigFile = serverConfigFileName;
        if (isConfigOverrideExists()) {
            serverConfigFile = REMOTE_SERVERS_CONFIG_OVERRIDE;
        }

        // Resolved relative to this class's package, the same as the override check.
        InputStream inputStream = RemoteCapableTestRule.class.getResourceAsStream(serverConfigFile);

        return SSHConfig.loadConfigFromStream(inputStream);
    }

    private Set<TestEnvironmentConfiguration> readEnvironmentConfigurations() throws IOException {
        if (IS_REMOTE) {
            Collection<SSHConfig> remoteConfigs = readRemoteConfigs();
            ImmutableSet.Builder<TestEnvironmentConfiguration> envConfigSetBuilder = new ImmutableSet.Builder<>();
            for (SSHConfig config : remoteConfigs) {
                // Mutates the loaded config before the RemoteServer is built from it.
                config.setRemoteForwardedPort(controllerPort);
                envConfigSetBuilder.add(new TestEnvironmentConfiguration(Optional.of(new RemoteServer(config))));
            }
            // TestEnvironmentConfiguration does not override equals, so each new entry stays
            // distinct in the set.
            return envConfigSetBuilder.build();
        } else {
            // The local branch yields exactly one entry, so
            // getSingleEnvironmentConfigurationOrFail succeeds.
            return Collections.singleton(TestEnvironmentConfiguration.LOCAL_CONFIG);
        }
    }

    @ConstructorProperties({"serverConfigFileName", "controllerPort"})
    public RemoteCapableTestRule(@NonNull String serverConfigFileName, int controllerPort) {
        this.serverConfigFileName = serverConfigFileName;
        this.controllerPort = controllerPort;
    }
}
