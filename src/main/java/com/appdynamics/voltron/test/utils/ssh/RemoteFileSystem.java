package com.appdynamics.voltron.test.utils.ssh;

import java.io.File;
import java.io.IOException;

/**
 * Local paths are java.io.File; remote paths are plain strings interpreted on the remote host.
 * Each call stands alone. RemoteServer's implementation opens and disconnects its own SFTP channel
 * per call and turns '\' into '/' in remote paths.
 */
public interface RemoteFileSystem {
    /**
     * Transfer a file from the local file system to the remote filesystem
     *
     * @param localFile the file to transfer
     * @param remoteFile the path of the destination on the remote filesystem
     * @throws IOException
     */
    void transferFromLocal(File localFile, String remoteFile) throws IOException;

    /**
     * Transfer a file from the remote filesystem to the local filesystem
     *
     * @param remoteFile the file to transfer
     * @param localFile the path of the destination on the local filesystem
     * @throws IOException
     */
    void transferFromRemote(String remoteFile, File localFile) throws IOException;

    /**
     * Check if path on remote machine is a directory
     * @param path
     * @return true if path is a directory, false otherwise
     */
    boolean isDirectory(String path);

    /**
     * Check if path on remote machine is a file
     * @param path
     * @return true if path is a file, false otherwise
     */
    boolean isFile(String path);

    /**
     * Get absolute path of a relative path
     * @param path
     * @return the absolute path
     * @throws IllegalArgumentException
     */
    String getAbsolutePath(String path) throws IllegalArgumentException;

    /**
     * Delete a directory. If directory does not exists on server it returns doing nothing.
     * @param directory The directory to remove
     * @throws IOException
     */
    void rmDir(String directory) throws IOException;

    /**
     * Make a directory. If directory exists already it does nothing
     *
     * @param directory The directory to make
     * @throws IOException
     */
    void mkDir(String directory) throws IOException;

}
