/*
 * Runs the SSH and remote-platform helpers against an in-process Apache SSHD server, started once
 * per class on 127.0.0.1. startServer generates an RSA key pair with JSch, writes the private key
 * for key login, and authorises the user "tester" by that public key or by the password "secret".
 * Commands run through /bin/sh -c, except "await-signal", which AwaitSignal handles by recording
 * signals. The server runs on this machine as the same user, so remote paths, HOME and files can
 * be checked with local File calls. The last test relaunches main in a child JVM to drive
 * RemoteCapableTestRule from a servers.json.
 */
package com.appdynamics.voltron.test.utils.ssh;

import com.appdynamics.voltron.test.utils.remote.PlatformFile;
import com.appdynamics.voltron.test.utils.remote.PlatformUtils;
import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.appdynamics.voltron.test.utils.remote.RemoteCapableTestRule;
import com.appdynamics.voltron.test.utils.remote.RemoteTemporaryFolder;
import com.appdynamics.voltron.test.utils.remote.TestEnvironmentConfiguration;
import com.appdynamics.voltron.utils.PlatformOperatingSystem;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SSH helpers against an SSH server on 127.0.0.1 that runs commands through /bin/sh -c and serves SFTP.
 */
public class SshTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * sshd and privateKey are set once in startServer and then read by config and the tests.
     */
    private static SshServer sshd;
    private static File privateKey;

    @BeforeClass
    public static void startServer() throws Exception {
        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        privateKey = new File(folder.getRoot(), "id_rsa");
        keyPair.writePrivateKey(privateKey.getPath());
        ByteArrayOutputStream publicKeyLine = new ByteArrayOutputStream();
        keyPair.writePublicKey(publicKeyLine, "tester");
        // The public key is written in authorized-keys format and parsed back into allowed. The
        // key authenticator compares offered keys with it, so only this pair's private key can log
        // in.
        final PublicKey allowed = AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKeyLine.toString("UTF-8").trim())
                .resolvePublicKey(null, Collections.<String, String>emptyMap(), PublicKeyEntryResolver.FAILING);

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port; getPort then reports the bound port
        // for config.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(folder.getRoot(), "host.key").toPath()));
        sshd.setPasswordAuthenticator((username, password, session) -> "tester".equals(username) && "secret".equals(password));
        sshd.setPublickeyAuthenticator((username, key, session) -> "tester".equals(username) && KeyUtils.compareKeys(allowed, key));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // "await-signal" is intercepted by an AwaitSignal. Any other command string goes to
        // /bin/sh -c, so shell syntax such as && and export in composed commands takes effect.
        sshd.setCommandFactory((channel, command) -> "await-signal".equals(command) ? new AwaitSignal()
                : new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
    }

    /**
     * A remote command that records the signal sent to it, then exits.
     */
    static class AwaitSignal implements Command {
        /**
         * The queue is static because the server creates a fresh AwaitSignal per command; the test
         * polls it to see which signal the client sent.
         */
        static final BlockingQueue<Signal> SIGNALS = new LinkedBlockingQueue<>();
        private ExitCallback exit;

        public void setExitCallback(ExitCallback callback) {
            exit = callback;
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
        }

        public void setErrorStream(OutputStream err) {
        }

        public void start(ChannelSession channel, Environment env) {
            // start returns at once. The command stays open until a signal arrives, and then it
            // reports exit code 1, which ends the channel.
            env.addSignalListener((signalled, signal) -> {
                SIGNALS.add(signal);
                exit.onExit(1);
            });
        }

        public void destroy(ChannelSession channel) {
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sshd.stop();
    }

    /**
     * withKey chooses key login with the file written in startServer; otherwise the password
     * "secret" is used. The port is read from the running server, so config works only after
     * startServer.
     */
    static SSHConfig config(boolean withKey) {
        SSHConfig config = new SSHConfig();
        config.setHost("127.0.0.1");
        config.setPort(sshd.getPort());
        config.setUsername("tester");
        config.setConnectTimeout(10_000);
        if (withKey) {
            config.setPrivateKeyFilePath(privateKey.getPath());
        } else {
            config.setPassword("secret");
        }
        return config;
    }

    @Test
    public void commandsRunWithEnvironmentAndDirectoryAfterPasswordOrKeyLogin() throws Exception {
        // The directory name contains a space, so the working directory has to survive quoting on
        // its way to the remote shell.
        File dir = folder.newFolder("work dir");
        // Each pass opens a new connection: first with the password, then with the key.
        for (boolean withKey : new boolean[]{false, true}) {
            try (RemoteServer server = new RemoteServer(config(withKey))) {
                ProcUtils.Output echo = server.executeSimpleCommand(new String[]{"echo", "hello"}, "echo");
                assertEquals("hello\n", echo.getStdout());
                assertEquals(0, echo.getRetVal());

                // The expected output shows that the parts reach the remote shell as one command
                // line. The quoted value is echoed back intact, the working directory is printed,
                // and "exit 4" sets the return value.
                ProcUtils.Output output = ProcUtils.builder()
                        .setCmd(new String[]{"echo", "\"$GREETING\"", "&&", "pwd", "&&", "exit", "4"})
                        .setEnvp(new String[]{"GREETING=hi \"there\""})
                        .setWorkingDir(dir.getPath())
                        .setRemoteServerConfig(server)
                        .build().runAndReturnOutput(30_000);
                assertEquals("hi \"there\"\n" + dir.getPath() + "\n", output.getStdout());
                assertEquals(4, output.getRetVal());
                // The server runs as the same user on the same host, so the remote HOME equals the
                // local one.
                assertEquals(System.getenv("HOME"), server.getEnvironmentVariable("HOME"));

                // destroy on a RemoteProcess running await-signal sends INT, which AwaitSignal
                // records. The 10 second poll fails the test instead of hanging if no signal
                // arrives.
                new RemoteProcess(server, new String[]{"await-signal"}, Optional.<String[]>absent(),
                        Optional.<String>absent()).destroy();
                assertEquals(Signal.INT, AwaitSignal.SIGNALS.poll(10, TimeUnit.SECONDS));
            }
        }
        // With a wrong password, connecting or running the command has to throw, and any exception
        // counts as success.
        try (RemoteServer refused = new RemoteServer(new SSHConfig() {{
            setHost("127.0.0.1");
            setPort(sshd.getPort());
            setUsername("tester");
            setPassword("wrong");
        }})) {
            refused.executeSimpleCommand(new String[]{"true"}, "refused");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void compoundCommandExportsEnvironmentAndChangesDirectory() {
        // Each environment entry is exported with its value quoted and the working directory has
        // its backslashes turned into slashes, all joined to the command by &&. With neither set,
        // the bare command is returned.
        assertEquals("export A=\"b=c\" && cd \"C:/work\" && ls -l",
                RemoteServer.buildCompoundCommand("ls -l").envp(Arrays.asList("A=b=c")).workingDir("C:\\work").build());
        assertEquals("ls", RemoteServer.buildCompoundCommand("ls").build());
    }

    @Test
    public void sftpTransfersAndDirectories() throws Exception {
        File local = folder.newFile("local.txt");
        Files.write("payload", local, Charsets.UTF_8);
        String remoteDir = new File(folder.getRoot(), "remote/nested").getPath();
        try (RemoteServer server = new RemoteServer(config(false))) {
            // remote/nested does not exist yet, so mkDir has to create both levels.
            server.mkDir(remoteDir);
            assertTrue(server.isDirectory(remoteDir));
            assertFalse(server.isFile(remoteDir));
            server.transferFromLocal(local, remoteDir + "/copy.txt");
            assertTrue(server.isFile(remoteDir + "/copy.txt"));
            File back = new File(folder.getRoot(), "back.txt");
            server.transferFromRemote(remoteDir + "/copy.txt", back);
            assertEquals("payload", Files.asCharSource(back, Charsets.UTF_8).read());
            // SFTP resolves "." against the server's working directory, which is also this JVM's,
            // so the canonical paths match.
            assertEquals(new File(".").getCanonicalPath(), server.getAbsolutePath("."));

            // The file is deleted through the shared local file system so that rmDir acts on an
            // empty directory.
            new File(remoteDir, "copy.txt").delete();
            server.rmDir(remoteDir);
            assertFalse(server.isDirectory(remoteDir));
            try {
                // Reading a missing remote file surfaces as an IOException.
                server.transferFromRemote(remoteDir + "/gone.txt", back);
                fail();
            } catch (java.io.IOException expected) {
            }
        }
    }

    @Test
    public void platformFilesWorkLocallyAndRemotely() throws Exception {
        File local = folder.newFile("source.txt");
        Files.write("content", local, Charsets.UTF_8);
        try (RemoteServer server = new RemoteServer(config(true))) {
            // The same steps run once on the local file system (absent server) and once over the
            // SSH connection.
            for (Optional<RemoteServer> remote : Arrays.asList(Optional.<RemoteServer>absent(), Optional.of(server))) {
                // Remote paths are relative to the remote working directory, the server's, like local ones.
                String base = "target/ssh-platform-" + remote.isPresent();
                PlatformFile.PlatformFileBuilder builder = new PlatformFile.PlatformFileBuilder(remote);
                PlatformFile dir = builder.buildFrom(base, "dir");
                dir.makeDirectory();
                assertTrue(dir.isDirectory());
                dir.copyFrom(local);
                // The doubled slash between "dir/" and "/source.txt" collapses, and the parts
                // resolve to base/dir/source.txt, where copyFrom put the file under its own name.
                PlatformFile copy = builder.buildFrom(base, "dir/", "/source.txt");
                assertTrue(copy.isFile());
                assertEquals(new File(base, "dir/source.txt").getAbsolutePath(), copy.getAbsolutePath());
                assertEquals("content", copy.readToString());
                assertTrue(builder.buildFrom(local.getParent(), local.getName()).isFile());
                // Making a sub-directory means deleteDirectory has to remove a non-empty tree.
                builder.buildFrom(base, "dir", "sub").makeDirectory();
                dir.deleteDirectory();
                assertFalse(dir.isDirectory());
            }
        }
    }

    @Test
    public void platformIsDetectedLocallyAndRemotely() throws Exception {
        // uname -m runs locally; because the server is the same machine, its answer is the
        // reference for the remote 64-bit check.
        String arch = new String(com.google.common.io.ByteStreams.toByteArray(
                new ProcessBuilder("uname", "-m").start().getInputStream()), Charsets.UTF_8).trim();
        try (RemoteServer server = new RemoteServer(config(false))) {
            assertEquals(PlatformOperatingSystem.LINUX, PlatformUtils.detectLocalOperatingSystem());
            assertEquals(PlatformOperatingSystem.LINUX, PlatformUtils.detectPlatformOperatingSystem(Optional.of(server)));
            assertEquals("x86_64".equals(arch), PlatformUtils.safeCheckIs64BitPlatform(PlatformOperatingSystem.LINUX, Optional.of(server)));
            // For LINUX, detectArchitecture yields an empty string here.
            assertEquals("", PlatformUtils.detectArchitecture(PlatformOperatingSystem.LINUX, Optional.of(server)));
            assertFalse(PlatformUtils.operatingSystemIsWindowsOrCygwin(Optional.of(server)));

            PlatformUtils.CommandBuilder command = new PlatformUtils.CommandBuilder(Optional.of(server));
            command.addToCmdList("java");
            // An absent value gives a bare -Dflag and a present one gives -Dname=value, in the
            // map's insertion order.
            command.addPropertiesToCommandList("-D", ImmutableMap.of("flag", Optional.<String>absent(), "name", Optional.of("value")));
            command.addScriptToCmdList("/opt/run.sh");
            assertEquals(Arrays.asList("java", "-Dflag", "-Dname=value", "/opt/run.sh"), Arrays.asList(command.buildCommand()));
            // The Windows kill command selects processes by command line through wmic, with the
            // LIKE clause passed as one argument.
            assertEquals(Arrays.asList("wmic", "process", "WHERE", "\"commandline LIKE '%app.jar%'\"", "Call", "Terminate"),
                    Arrays.asList(PlatformUtils.getKillCommand("app.jar", PlatformOperatingSystem.WINDOWS)));
        }
    }

    @Test
    public void remoteTemporaryFolderIsMadeAndRemoved() throws Throwable {
        final RemoteServer server = new RemoteServer(config(false));
        final RemoteTemporaryFolder remoteFolder = new RemoteTemporaryFolder(Optional.of(server));
        final String[] path = new String[1];
        remoteFolder.apply(new Statement() {
            @Override
            public void evaluate() {
                path[0] = remoteFolder.getRootAbsPath();
                // The root is made under a relative build/junit- path on the remote side. After
                // evaluate the rule removes it, which is checked locally because the file system
                // is shared.
                assertTrue(path[0], path[0].startsWith("build/junit-"));
                assertTrue(server.isDirectory(path[0]));
            }
        }, Description.EMPTY).evaluate();
        assertFalse(new File(path[0]).exists());
    }

    /**
     * Run with -Drun.remote.tests=true and the servers' JSON on the class path: prints what the rule yields.
     */
    public static void main(String[] args) throws Exception {
        // main is the entry point of the child JVM started by the last test. It prints whether the
        // rule picked a remote configuration and what echo returns over SSH.
        RemoteCapableTestRule rule = new RemoteCapableTestRule("servers.json");
        rule.before();
        TestEnvironmentConfiguration configuration = rule.getSingleEnvironmentConfigurationOrFail();
        try (RemoteServer server = configuration.getRemoteServer()) {
            System.out.println("remote " + configuration.isRemoteTest() + " "
                    + server.executeSimpleCommand(new String[]{"echo", "over-ssh"}, "echo").getStdout().trim());
        }
    }

    @Test
    public void remoteCapableRuleReadsServersOnlyWhenAsked() throws Exception {
        RemoteCapableTestRule local = new RemoteCapableTestRule("servers.json");
        local.before();
        // Without the run.remote.tests property, the rule gives a local configuration.
        assertFalse(local.getSingleEnvironmentConfigurationOrFail().isRemoteTest());

        File classes = folder.newFolder("classes");
        // The JSON is placed in the directory of the remote package, and classes comes first on
        // the child's class path, so the rule finds this servers.json.
        File json = new File(classes, "com/appdynamics/voltron/test/utils/remote/servers.json");
        Files.createParentDirs(json);
        Files.write("[{\"host\":\"127.0.0.1\",\"port\":" + sshd.getPort()
                + ",\"username\":\"tester\",\"password\":\"secret\"}]", json, Charsets.UTF_8);
        // The child JVM sets the property and runs main against this server. Its stderr is used as
        // the failure message if it exits non-zero, and its stdout must contain "remote true
        // over-ssh".
        ProcUtils.Output output = ProcUtils.builder()
                .setCmd(new String[]{System.getProperty("java.home") + "/bin/java", "-Drun.remote.tests=true", "-cp",
                        classes.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                        SshTest.class.getName()})
                .build().runAndReturnOutput(60_000);
        assertEquals(output.getStderr(), 0, output.getRetVal());
        assertTrue(output.getStdout(), output.getStdout().contains("remote true over-ssh"));
    }
}
