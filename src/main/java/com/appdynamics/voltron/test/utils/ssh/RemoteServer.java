package com.appdynamics.voltron.test.utils.ssh;

import com.appdynamics.voltron.test.utils.LogLevel;
import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Each file-system method opens a new SFTP channel and disconnects it in finally. Exec channels
 * from getExecChannel are returned unconnected for the caller to connect.
 */
@Slf4j
@ToString
public class RemoteServer implements AutoCloseable, RemoteFileSystem {

    private static final String EXEC_CHANNEL = "exec";
    private static final String SFTP_CHANNEL = "sftp";

    /**
     * Upper bound used by executeSimpleCommand for each remote command.
     */
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    private final SSHSessionProvider sessionProvider;

    private final int sshTimeout;

    /**
     * Joins env exports, cd and the command with " && ", so a failing step stops the rest. envp
     * ["A=1"], workingDir "tmp\\run", command "ls" gives: export A="1" && cd "tmp/run" && ls
     */
    public static class CommandBuilder {

        private static final String SET_VARIABLE_CMD = "export %s=\"%s\"";
        private static final String CMD_AND_JOINER = " && ";

        @NonNull
        private final String command;
        private String workingDir;
        private Collection<String> envp;

        private void joinCmd(StringBuilder cmdStringBuilder, String cmd) {
            String cmdStr = cmdStringBuilder.toString();
            // Skips the joiner for the first piece and avoids doubling it.
            if (!cmdStr.isEmpty() && !cmdStr.endsWith(CMD_AND_JOINER)) {
                cmdStringBuilder.append(CMD_AND_JOINER);
            }
            cmdStringBuilder.append(cmd);
        }

        private void buildSetEnvPCommand(StringBuilder cmdStringBuilder) {
            if (envp != null) {
                for (String env : envp) {
                    // Splits at the first '=': "A=b=c" exports A as "b=c". An entry without '='
                    // gives index -1, and substring throws StringIndexOutOfBoundsException.
                    int eqIndex = env.indexOf("=");
                    String varName = env.substring(0, eqIndex);
                    String val = env.substring(eqIndex + 1);
                    joinCmd(cmdStringBuilder, String.format(SET_VARIABLE_CMD, varName, escapeInDoubleQuotes(val)));
                }
            }
        }

        /**
         * Set working dir  path.
         * Will always use UNIX file separator regardless of current OS
         * @param workingDir working dir
         * @return this
         */
        public CommandBuilder workingDir(String workingDir) {
            // null stays null, which leaves out the cd step.
            this.workingDir = RemoteServer.unixFile(workingDir);
            return this;
        }


        public String build() {
            StringBuilder commandSB = new StringBuilder();
            buildSetEnvPCommand(commandSB);
            if (workingDir != null) {
                // Joined with &&, so the command does not run if cd fails. Quoted, so a path with
                // spaces stays one argument.
                joinCmd(commandSB, "cd \"" + escapeInDoubleQuotes(workingDir) + "\"");
            }
            joinCmd(commandSB, command);
            return commandSB.toString();
        }

        /**
         * Backslash-escapes the characters that a shell still treats specially between double quotes.
         */
        private static String escapeInDoubleQuotes(String value) {
            return value.replaceAll("([\\\\\"$`])", "\\\\$1");
        }

        private CommandBuilder(@NonNull String command) {
            this.command = command;
        }

        /**
         * Set environment variables as NAME=VALUE entries, exported before the command runs
         * @param envp environment entries
         * @return this
         */
        public CommandBuilder envp(Collection<String> envp) {
            this.envp = envp;
            return this;
        }

    }

    public RemoteServer(@NonNull SSHConfig sshConfig) {
        this.sessionProvider = new SSHSessionProvider(sshConfig);
        // The connect timeout from the config is reused for every SFTP channel connect.
        this.sshTimeout = sshConfig.getConnectTimeout();
    }


    /**
     * Open an Exec Channel
     *
     * @return a channel of type exec
     * @throws IOException
     * @throws JSchException
     */
    ChannelExec getExecChannel() throws IOException, JSchException {
        // Not connected: the caller must set the command, take the streams, then connect.
        return (ChannelExec) sessionProvider.get().openChannel(EXEC_CHANNEL);
    }

    /**
     * Get a connected SFTP channel. Returns a new connection each time.
     *
     * @return a connected SFTP channel
     */
    ChannelSftp connectSftpChannel() {
        try {
            ChannelSftp channel = (ChannelSftp) sessionProvider.get().openChannel(SFTP_CHANNEL);
            // A new channel on every call; the caller must disconnect it.
            channel.connect(sshTimeout);
            return channel;
        } catch (JSchException e) {
            log.error("Could not connect to server {} - ", getConnectionUrlString(), e);
            throw new RuntimeException("Could not connect to server", e);
        }
    }

    /**
     * Transfer local file to remote filesystem directory
     *
     * @param localFile  local file to transfer
     * @param remoteFile remote filepath
     * @throws IOException
     */
    @Override
    public void transferFromLocal(@NonNull File localFile, String remoteFile) throws IOException {
        // The local file is opened before any channel. A missing local file throws
        // FileNotFoundException without logging here.
        try  (InputStream fis = new FileInputStream(localFile)) {
            log.debug("Putting {} to {}", localFile, remoteFile);
            ChannelSftp channelSftp = connectSftpChannel();
            try {
                // An existing remote file is replaced.
                channelSftp.put(fis, unixFile(remoteFile), ChannelSftp.OVERWRITE);
            }finally {
                // It runs even if put fails.
                channelSftp.disconnect();
            }
        } catch (SftpException e) {
            log.error("Exception copying file {} to directory {} on server {} - ", localFile.getPath(), remoteFile, getConnectionUrlString(), e);
            throw new IOException(e);
        }
    }

    /**
     * Transfer a file from a remote filesystem to a local file
     * @param remoteFile remote filepath
     * @param localFile  local file to transfer
     * @throws IOException
     */
    @Override
    public void transferFromRemote(@NonNull String remoteFile, @NonNull File localFile) throws IOException {
        // The local file is created or truncated before the download, so a failed transfer leaves
        // it empty or partial.
        try (OutputStream fos = new FileOutputStream(localFile)) {
            log.debug("Getting {} to {}", remoteFile, localFile);
            ChannelSftp channelSftp = connectSftpChannel();
            try {
                channelSftp.get(unixFile(remoteFile), fos);
            } finally {
                channelSftp.disconnect();
            }
        } catch (SftpException e) {
            log.error("Exception copying file from server {} - ", getConnectionUrlString(), e);
            throw new IOException(e);
        }

    }

    /**
     * Check if path on remote  server is a directory
     * @param path
     * @return true if path is a directory, false otherwise
     */
    @Override
    public boolean isDirectory(@NonNull String path) {
        ChannelSftp channelSftp = connectSftpChannel();
        try {
            return isDirectory(channelSftp, unixFile(path));
        } finally {
            channelSftp.disconnect();
        }
    }

    /**
     * Check if path on remote  server is a file
     * @param path
     * @return true if path is a file, false otherwise
     */
    @Override
    public boolean isFile(@NonNull String path) {
        ChannelSftp channelSftp = connectSftpChannel();
        try {
            return isFile(channelSftp, unixFile(path));
        } finally {
            channelSftp.disconnect();
        }
    }

    /**
     * Get the absolute path of a path on the remote filesystem
     * @param path
     * @return the absolute path
     * @throws IllegalArgumentException
     */
    @Override
    public String getAbsolutePath(@NonNull String path) throws IllegalArgumentException {
        try {
            ChannelSftp channelSftp = connectSftpChannel();
            try {
                // Any SftpException from the server is rethrown as IllegalArgumentException.
                return channelSftp.realpath(unixFile(path));
            } finally {
                channelSftp.disconnect();
            }
        } catch (SftpException e) {
            log.error("Could not get realpath for {}, on remote server {} - ", path, getConnectionUrlString(), e);
            throw new IllegalArgumentException("Could not get absolute path from remote server - "+ getConnectionUrlString(), e );
        }
    }

    /**
     * Delete a directory. If directory does not exists on server it does nothing
     * @param directory The directory to remove
     */
    @Override
    public void rmDir(@NonNull String directory) {
        ChannelSftp channelSftp = connectSftpChannel();
        try {
            // Removes the directory with all it holds through a remote rm -rf command, which also
            // succeeds for a missing one. A failure is logged and swallowed.
            rmDir(channelSftp, unixFile(directory));
        } finally {
            channelSftp.disconnect();
        }
    }

    /**
     * Make a directory. If directory exists already it does nothing
     * @param directory The directory to make
     */
    @Override
    public void mkDir(@NonNull String directory) {
        ChannelSftp channelSftp = connectSftpChannel();
        try {
            // Checks with SFTP stat, then creates through a remote mkdir -p command, which also
            // creates missing parents.
            mkDir(channelSftp, unixFile(directory));
        } finally {
            channelSftp.disconnect();
        }
    }

    /**
     * Get Environment Variable. Can be used for example to retrieve "HOME" value from the remote server
     * @param variableName The name of the variable to retrieve
     * @return The trimmed value echoed by the remote shell
     */
    public String getEnvironmentVariable(@NonNull String variableName) {
        try {
            // trim() drops the newline echo appends, plus any other surrounding whitespace in the
            // value.
            return executeSimpleCommand(new String[]{"echo", "$" + variableName}, "getEnvVar:" + variableName).getStdout().trim();
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            log.error("Could not get environment variable for {}, on remote server {} - ", variableName, getConnectionUrlString(), e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag before wrapping the exception.
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException("Could not get environment variable from remote server - " + getConnectionUrlString(), e);
        }
    }

    /**
     * Helper to execute a commands on the remote server
     * @param cmd the command to execute
     * @param name seed for unique name for the process
     * @return The execution output of the command
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public ProcUtils.Output executeSimpleCommand(String[] cmd, String name) throws InterruptedException, ExecutionException, TimeoutException {
        // Output is logged at DEBUG level. The run is limited to TIMEOUT_MS (30 s).
        return ProcUtils.builder().setCmd(cmd)
                .setProcessName(name)
                .logOutputStreams(LogLevel.DEBUG)
                .setRemoteServerConfig(this).build().runAndReturnOutput(TIMEOUT_MS);
    }

    public static CommandBuilder buildCompoundCommand(String cmd) {
        return new CommandBuilder(cmd);
    }

    //=========================
    //Private Implementation
    //=========================

    private void mkDir(ChannelSftp channelSftp, String directory) {
        directory = unixFile(directory);
        try {
            if (isDirectory(channelSftp, directory)) {
                log.debug("Directory {} already exists on remote server - {}", directory, getConnectionUrlString());
                return;
            }
            log.debug("Creating directory {} on server {}", directory, getConnectionUrlString());
            // The command's exit value is not inspected here; only exceptions from
            // executeSimpleCommand reach the catch.
            executeSimpleCommand(new String[]{"mkdir", "-p", directory}, "mkdir:" + directory);
        } catch (Exception e) {
            log.debug("Could not create directory {} on remote server {}", directory, getConnectionUrlString());
            throw new RuntimeException("Could not create directory on remote server - " + getConnectionUrlString(), e);
        }
    }

    private void rmDir(ChannelSftp channelSftp, String directory) {
        directory = unixFile(directory);
        try {
            log.debug("Removing directory {} on server {}", directory, getConnectionUrlString());
            executeSimpleCommand(new String[]{"rm", "-rf", directory}, "rmdir:" + directory);
        } catch (Exception e) {
            log.debug("Could not remove directory {} on remote server {}", directory, getConnectionUrlString());
        }
    }

    private boolean isDirectory(ChannelSftp channelSftp, String directory) {
        directory = unixFile(directory);
        try {
            SftpATTRS attrs = channelSftp.stat(directory);
            // stat follows symlinks, so a link to a directory counts as a directory.
            return attrs.isDir();
        } catch (SftpException e) {
            log.debug("Path {} is not a directory on server {}", directory, getConnectionUrlString());
            // A missing path and a stat failure both give false.
            return false;
        }
    }

    private boolean isFile(ChannelSftp channelSftp, String path) {
        path = unixFile(path);
        try {
            SftpATTRS attrs = channelSftp.stat(path);
            // Anything that exists and is not a directory counts as a file.
            return !attrs.isDir();
        } catch (SftpException e) {
            log.debug("Path {} is not a file on server {}", path, getConnectionUrlString());
            return false;
        }
    }

    //========================
    // Interface Implementation
    //=========================


    @Override
    public void close() throws InterruptedException {
        sessionProvider.close();
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the session on finalization. An instance already closed explicitly gets close() a
        // second time.
        this.close();
        super.finalize();
    }

    //=========================
    // Utils
    //=========================

    public String getConnectionUrlString() {
        return sessionProvider.getConnectionUrlString();
    }

    private static String unixFile(String remoteFile) {
        // Passing null through lets optional paths such as workingDir stay null.
        if (remoteFile == null){
            return null;
        }
        return remoteFile.replace("\\", "/");
    }
}
