/*
 * Provides a per-test scratch directory on the local disk or on a remote server. With no server it
 * delegates to JUnit's TemporaryFolder. With a server, before() creates a randomly named directory
 * under "build" with a remote mkdir -p, retrying with a new random name on each attempt. after()
 * removes that directory with rm -rf and then closes the supplied RemoteServer. getRootAbsPath is
 * meaningful only between before() and after().
 */
package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.AssertUtils;
import com.appdynamics.voltron.test.utils.ssh.RemoteServer;
import com.google.common.base.Optional;

import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

@Slf4j
public class RemoteTemporaryFolder extends ExternalResource {
    private static final int MAX_RANDOM_FOLDERS_RETRY = 5;
    private static final Random random = new Random();
    private final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private final Optional<RemoteServer> remoteServerOpt;
    private String remoteFolderName;

    public RemoteTemporaryFolder(Optional<RemoteServer> remoteServerOpt) {
        this.remoteServerOpt = remoteServerOpt;
    }

    @Override
    protected void before() throws Throwable {
        if (!remoteServerOpt.isPresent()) {
            temporaryFolder.create();
        } else {
            createRandomRemoteFolder();
        }
    }

    @Override
    protected void after() {
        if (!remoteServerOpt.isPresent()) {
            temporaryFolder.delete();
        } else {
            deleteRemoteFolder();
        }
    }

    private void createRandomRemoteFolder() {
        // Each attempt generates a fresh name. call() declares no checked exception, so checked
        // failures are wrapped in RuntimeException.
        remoteFolderName = AssertUtils.tryTillSuccess(Exception.class, MAX_RANDOM_FOLDERS_RETRY, 5000L, new Callable<String>() {

            @Override
            public String call() {
                try {
                    return createRandomRemoteFolder("build");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void deleteRemoteFolder() {
        RemoteServer remoteServer = remoteServerOpt.get();
        // Reached when after() runs without a successful before(), because the name is only set
        // once creation succeeds.
        if (remoteFolderName == null) {
            throw new RuntimeException("Remote foldername not set");
        }
        try {
            try {
                // The path is relative, so it resolves against the remote shell's starting
                // directory, the same as the mkdir that created it.
                remoteServer.executeSimpleCommand(new String[]{"rm", "-rf", remoteFolderName}, "rmRandomForce");
            } catch (ExecutionException | TimeoutException e) {
                log.error("Failed to delete remote dir", e);
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                log.error("Interrupted thread while executing");
                // Restores the interrupt flag instead of throwing, so the finally block still
                // closes the server.
                Thread.currentThread().interrupt();
            }
        } finally {
            try {
                // Closes the caller's RemoteServer whether or not the rm succeeded.
                remoteServer.close();
            } catch (InterruptedException e) {
                log.error("Interrupted when closing remote connection", e);
                Thread.currentThread().interrupt();
            }
        }

    }

    public String getRootAbsPath() {
        if (!remoteServerOpt.isPresent()) {
            return temporaryFolder.getRoot().getAbsolutePath();
        } else {
            // Returns the relative path built at creation, such as build/junit-123456-000042, not
            // resolved on the server. It is null before before() succeeds.
            return remoteFolderName;
        }
    }

    private String createRandomRemoteFolder(String parentFolderName) throws Exception {
        // nextInt(999999) yields 0 to 999998, zero-padded to six digits. Millis 123456 and random
        // 42 give build/junit-123456-000042. Backslashes from a Windows Paths join are turned into
        // '/' for the remote shell.
        String randomDirPath = Paths.get(parentFolderName,
                String.format("junit-%d-%06d", System.currentTimeMillis(), random.nextInt(999999)))
                .toString()
                .replace('\\', '/');
        log.debug("Creating remote directory {}", randomDirPath);

        ProcUtils.Output output = remoteServerOpt.get().executeSimpleCommand(new String[]{"mkdir", "-p", randomDirPath}, "makeRemoteRandomDir");
        // Any nonzero exit becomes a checked Exception, which call() wraps in RuntimeException.
        if (output.getRetVal() != 0) {
            throw new Exception("Failed to make remote random folder");
        }
        return randomDirPath;
    }


}
