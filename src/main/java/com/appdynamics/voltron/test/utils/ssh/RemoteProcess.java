/*
 * Adapts an SSH exec channel to java.lang.Process so remote commands can be handled like local
 * ones. The constructor builds one shell line through CommandBuilder, which adds environment
 * exports and a cd. It captures the channel's streams and connects. waitFor and exitValue derive
 * their state from the channel's exit status and connection. destroy sends INT, falls back to KILL
 * if that throws, and always disconnects the channel.
 */
package com.appdynamics.voltron.test.utils.ssh;

import com.google.common.base.Optional;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class RemoteProcess extends Process {

    private OutputStream outputStream;
    private InputStream errStream;
    private InputStream inputStream;
    private final ChannelExec channel;

    public RemoteProcess(RemoteServer remoteServer, String[] cmd,
                         Optional<String[]> envp, Optional<String> workingDir) throws IOException {
        // Arguments are joined with single spaces and no quoting, so an argument containing spaces
        // splits in the remote shell. An absent envp becomes an empty list, and an absent
        // workingDir becomes null, which adds no cd.
        String compoundCommand = RemoteServer.buildCompoundCommand(StringUtils.join(cmd, " "))
                .envp(Arrays.asList(envp.or(new String[0]))).workingDir(workingDir.orNull()).build();

        try {
            channel = remoteServer.getExecChannel();
            channel.setCommand(compoundCommand);
            // The streams are taken before connect() so that output produced right after the
            // command starts is captured.
            inputStream = channel.getInputStream();
            outputStream = channel.getOutputStream();
            errStream = channel.getErrStream();

            channel.connect();

        } catch (IOException | JSchException e) {
            // Both JSch and stream failures surface as a single IOException.
            throw new IOException(e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public InputStream getErrorStream() {
        return errStream;
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Polls every 500 ms, so the return can lag the real exit by up to that much.
        while (isRunning()) {
            Thread.sleep(500);
        }
        // If the channel disconnected before a status arrived, JSch's -1 is returned.
        return channel.getExitStatus();
    }

    @Override
    public int exitValue() {
        if (isRunning()) {
            throw new IllegalStateException("Remote process is running");
        }
        return channel.getExitStatus();
    }

    @Override
    public void destroy() {
        try {
            // Only an exception from sending INT triggers the KILL attempt.
            channel.sendSignal("INT");
        } catch (Exception e) {
            log.warn("Failed to terminate remote process with interrupt", e);
            try {
                channel.sendSignal("KILL");
            } catch (Exception e2) {
                log.error("Failed to terminate remote process with KILL", e2);
            }
        } finally {
            channel.disconnect();
        }
    }

    private boolean isRunning() {
        // JSch reports -1 until the remote exit status arrives. Running therefore means no status
        // yet and a still-connected channel.
        return channel.getExitStatus() < 0 && channel.isConnected();
    }
}
