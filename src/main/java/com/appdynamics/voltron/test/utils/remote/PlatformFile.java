package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.ssh.RemoteFileSystem;
import com.google.common.base.Optional;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.io.FileUtils;

/**
 * Represents a Local or Remote File depending on whether a remote file system is given.
 */
@ToString
public class PlatformFile {

    /**
     * The local or remote choice is fixed once, at construction, for the lifetime of this object.
     */
    private final IPlatformFileInternal platformFileInternal;

    /**
     * @param path Path of file
     * @param remoteFileSystem present (for remote) or absent (for local)
     */
    public PlatformFile(
        String path,
        Optional<? extends RemoteFileSystem> remoteFileSystem) {

        if (remoteFileSystem.isPresent()) {
            this.platformFileInternal = new RemotePlatformFile(path, remoteFileSystem.get());
        } else {
            this.platformFileInternal = new LocalPlatformFile(path);
        }
    }

    /**
     * Copies the file to the given local file.
     * @param localFile The file to copy to.
     * @returns The local file copied to.
     */
    public File copyToTemp(@NonNull File localFile) throws IOException {
        this.platformFileInternal.copyTo(localFile);
        return localFile;
    }

    /**
     * Copies the file to a temporary local file and delete it on exit.
     * @return The local file copied to.
     */
    public File copyToTemp() throws IOException {

        File localFile = File.createTempFile("temp", null);
        // deleteOnExit removes the file only when the JVM exits, so every call keeps a temp file
        // until then.
        localFile.deleteOnExit();

        return this.copyToTemp(localFile);
    }

    /**
     * Copies the given file to this file.
     * @param localFile The file to copy from.
     */
    public void copyFrom(@NonNull File localFile) throws IOException {
        this.platformFileInternal.copyFrom(localFile);
    }

    /**
     * The absolute path of the file.
     * @return File's absolute path.
     */
    public String getAbsolutePath(){
        return this.platformFileInternal.getAbsolutePath();
    }

    /**
     * The canonical path of the file.
     * @return File's canonical path.
     */
    public String getCanonicalPath(){
        return this.platformFileInternal.getCanonicalPath();
    }

    /**
     * Determines whether this is a file.
     * @return true if this is a file, false if not.
     */
    public boolean isFile(){
        return this.platformFileInternal.isFile();
    }

    /**
     * Determines whether this is a directory.
     * @return true if this is a directory, false if not.
     */
    public boolean isDirectory(){
        return this.platformFileInternal.isDirectory();
    }

    /**
     * Deletes this directory recursively.
     */
    public void deleteDirectory() throws IOException {
        this.platformFileInternal.deleteDirectory();
    }

    /**
     * Creates this directory and any parent directories.
     */
    public void makeDirectory() throws IOException {
        this.platformFileInternal.makeDirectory();
    }

    /**
     * Reads the entire file as a string.
     */
    public String readToString() throws IOException {
        File tempFile = this.copyToTemp();
        try {
            // This overload reads with the platform default charset.
            return FileUtils.readFileToString(tempFile);
        } finally {
            // The copy is only needed for this read, so it is not left until the JVM exits.
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * An internal interface representing functions common to remote and local files.
     */
    private interface IPlatformFileInternal {

        void copyTo(File destFile) throws IOException;
        void copyFrom(File srcFile) throws IOException;

        String getAbsolutePath();
        String getCanonicalPath();

        boolean isFile();
        boolean isDirectory();

        void deleteDirectory() throws IOException;
        void makeDirectory() throws IOException;
    }

    /**
     * A local PlatformFile.
     */
    @ToString
    private class LocalPlatformFile implements IPlatformFileInternal {
        private final File file;

        LocalPlatformFile(String path) {
            this.file = new File(path);
        }

        public void copyTo(File destFile) throws IOException {
            FileUtils.copyFile(this.file, destFile);
        }

        public void copyFrom(File srcFile) throws IOException {
            // If the target is a directory, the source is copied into it under its own name.
            // Otherwise the target path itself is written.
            if (this.file.isDirectory()) {
                FileUtils.copyFileToDirectory(srcFile, this.file);
            } else {
                FileUtils.copyFile(srcFile, this.file);
            }
        }

        public String getAbsolutePath() {
            return this.file.getAbsolutePath();
        }

        public String getCanonicalPath() {
            try {
                return this.file.getCanonicalPath();
            } catch (IOException e) {
                throw new RuntimeException("Failed to get canonical path for " + this.file, e);
            }
        }

        public boolean isFile() {
            return this.file.isFile();
        }

        public boolean isDirectory() {
            return this.file.isDirectory();
        }

        public void deleteDirectory() throws IOException {
            FileUtils.deleteDirectory(this.file);
        }

        public void makeDirectory() throws IOException {
            FileUtils.forceMkdir(this.file);
        }
    }

    /**
     * A remote PlatformFile.
     */
    @ToString
    private class RemotePlatformFile implements IPlatformFileInternal {

        private final String path;
        private final RemoteFileSystem remoteFileSystem;

        private RemotePlatformFile(
            String path,
            RemoteFileSystem remoteFileSystem) {

            // Backslashes become '/' before the path is used in any remote call.
            this.path = path.replace('\\', '/');
            this.remoteFileSystem = remoteFileSystem;
        }

        public void copyTo(File destFile) throws IOException {
            // Transfers use the path resolved by the remote file system, while isFile,
            // isDirectory, rmDir and mkDir are given the stored path as is.
            this.remoteFileSystem.transferFromRemote(getAbsolutePath(), destFile);
        }

        public void copyFrom(File srcFile) throws IOException {

            String absolutePath = this.getAbsolutePath();
            if (this.remoteFileSystem.isDirectory(absolutePath)) {
                this.remoteFileSystem.transferFromLocal(
                    srcFile,
                    Paths.get(absolutePath, srcFile.getName()).toString());
            } else {
                this.remoteFileSystem.transferFromLocal(srcFile, absolutePath);
            }
        }

        public String getAbsolutePath() {
            return this.remoteFileSystem.getAbsolutePath(this.path);
        }

        public String getCanonicalPath() {
            // A remote file has no separate canonical form here, so its absolute path is returned.
            return getAbsolutePath();
        }

        public boolean isFile() {
            return this.remoteFileSystem.isFile(this.path);
        }

        public boolean isDirectory() {
            return this.remoteFileSystem.isDirectory(this.path);
        }

        public void deleteDirectory() throws IOException {
            this.remoteFileSystem.rmDir(this.path);
        }

        public void makeDirectory() throws IOException {
            this.remoteFileSystem.mkDir(this.path);
        }
    }

    /**
     * Join paths together.
     */
    private static class PathUtils {

        /**
         * The delimiter is the local separator even when the path is joined for a remote system.
         * The final replace in makePath still turns any backslash into '/'.
         */
        private static final Character DIR_DELIM = File.separatorChar;

        private static String stripDelimAtBegin(String text) {

            String result = text.trim();

            if (result.startsWith(String.valueOf(DIR_DELIM))) {
                result = result.substring(1).trim();
            }

            return result;
        }

        private static String stripDelimAtEnd(String text) {

            String result = text.trim();

            if (result.endsWith(String.valueOf(DIR_DELIM))) {
                result = result.substring(0, result.length() - 1);
            }

            return result;
        }

        public static String makePath(
            @NonNull Collection<String> paths,
            @NonNull Optional<? extends RemoteFileSystem> remoteFileSystem) {

            String result = "";

            for (String currentPathPart : paths) {
                if (remoteFileSystem.isPresent()) {
                    currentPathPart = currentPathPart.trim();

                    if (result.length() > 0) {
                        // Every part after the first loses one leading delimiter after trimming, so
                        // an absolute first part stays absolute. With '/' as delimiter,
                        // ["/opt/", "/app", "bin"] gives "/opt/app/bin".
                        currentPathPart = stripDelimAtBegin(currentPathPart);
                        // Only one trailing delimiter is removed before exactly one is appended,
                        // so a part ending in "//" keeps one doubled delimiter.
                        result = stripDelimAtEnd(result);
                        result += DIR_DELIM;
                    }
                    result = result + currentPathPart;
                } else {
                    // Resolve all the windows/linux path stuff. eg /\/\
                    result = Paths.get(result, currentPathPart).toString();
                }
            }

            // The returned path always uses '/', whether it is local or remote.
            return result.replace("\\", "/");
        }
    }

    /**
     * Platform aware builder.
     */
    public static class PlatformFileBuilder {
        private final Optional<? extends RemoteFileSystem> remoteFileSystem;

        /**
         * Lets bean-based tooling map the "remoteFileSystem" property to this constructor
         * argument.
         */
        @ConstructorProperties("remoteFileSystem")
        public PlatformFileBuilder(Optional<? extends RemoteFileSystem> remoteFileSystem) {
            this.remoteFileSystem = remoteFileSystem;
        }

        public PlatformFile buildFrom(String... paths) {

            // The same Optional drives both the joining style and the kind of file built, so the
            // two always agree.
            String path = PathUtils.makePath(Arrays.asList(paths), this.remoteFileSystem);
            return new PlatformFile(path, this.remoteFileSystem);
        }
    }
}
