package com.appdynamics.voltron.test.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtils {

    private static final Logger log = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Size of the buffer to read/write data
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Extracts a zip file specified by the zipFile to the destDir
     * also retains permissions.
     *
     * @param zipFile Source zip file.
     * @param destDir Unzip destination dir.
     */
    public static void unzip(File zipFile, File destDir) {

        try {

            //
            // Extract all the contents of the zip into the extractDirectory.
            //

            // First make sure extractDirectory exists.
            FileUtils.forceMkdir(destDir);

            // Iterate over the contents of the zip and add all files or subdirectories.
            ZipFile zip = new ZipFile(zipFile);
            try {
                Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
                while (zipEntries.hasMoreElements()) {
                    ZipArchiveEntry entry = zipEntries.nextElement();
                    if (entry.isDirectory()) {
                        // Directory entries get the same containment check as file entries.
                        File dir = resolveEntryFile(destDir, entry.getName());
                        FileUtils.forceMkdir(dir);
                    } else {
                        // Copy the entry to the respective entry in the extractDirectory
                        File out = resolveEntryFile(destDir, entry.getName());
                        InputStream stream = zip.getInputStream(entry);
                        FileUtils.copyInputStreamToFile(stream, out);
                        stream.close();

                        // Set the permissions on the newly extracted file.
                        // Only entries written on Unix carry permissions; the others keep the defaults.
                        if (!SystemUtils.IS_OS_WINDOWS && entry.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX) {
                            // A mode of 0 maps to "---------", which leaves the extracted file with no
                            // permissions at all.
                            String perms = unixPermsIntToStr(entry.getUnixMode());
                            try {
                                Files.setPosixFilePermissions(out.toPath(), PosixFilePermissions.fromString(perms));
                            } catch (UnsupportedOperationException e) {
                                // File systems without POSIX permission support only get a warning.
                                log.warn("Could not set the permissions on unzipped file {}", out, e);
                            }
                        }
                    }
                }
            } finally {
                // Closed on every path, so an entry that fails does not keep the zip file open.
                zip.close();
            }
        } catch (IOException e) {
            // IOExceptions are rethrown unchecked, so callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a zip entry name against the destination dir, keeping it inside that dir.
     */
    private static File resolveEntryFile(File destDir, String entryName) throws IOException {
        File file = new File(destDir, entryName);
        Path basePath = destDir.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so "/dest2/x" does not count as inside
        // "/dest". Entry names such as "../x" resolve outside destDir and are rejected before
        // anything is written.
        if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    /**
     * Takes a unix file perms int (eg 755) and translates it into the ugo rwx string for java.nio.attrib's from/toPosixFilePermissions(String)
     */
    static String unixPermsIntToStr(int perms) {
        char[] permsChars = new char[]{'r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x'};
        // Just get the last 9 binary bits.
        int useablePerms = perms & 511;
        // toBinaryString drops leading zeros, so the string is left-padded to nine characters to
        // keep each index aligned with permsChars. For example 0044 gives "100100", which pads to
        // "000100100" and yields "---r--r--".
        String permsBinary = String.format("%9s", Integer.toBinaryString(useablePerms)).replace(' ', '0');
        for (int i = 0; i < permsChars.length; i++) {
            if (permsBinary.charAt(i) == '1') {
                continue;
            }
            permsChars[i] = '-';
        }
        return new String(permsChars);
    }

    /**
     * Gets all files in the directory and sub directories of the directory specified.
     *
     * @param sourceDir Source directory.
     * @return All files located in the directory.
     * @throws IOException
     */
    static List<File> getAllFiles(File sourceDir) throws IOException {
        // Create list to populate
        List<File> fileList = new ArrayList<>();

        // Populate the list recursively
        getAllFilesRecursive(sourceDir, fileList);

        return fileList;
    }

    /**
     * Recursive method to get all files in all directories.
     *
     * @param sourceDir The directory.
     * @param fileList  The list to populate.
     * @throws IOException
     */
    static void getAllFilesRecursive(File sourceDir, List<File> fileList) throws IOException {
        // Get all files in the directory.
        File[] files = sourceDir.listFiles();
        // listFiles returns null when sourceDir is not a readable directory, so the caller must
        // pass one.
        for (File file : files) {
            // Directories are added as well as files, each one before its own contents.
            fileList.add(file);
            // If subdirectory then get those files too.
            if (file.isDirectory()) {
                log.info("directory:" + file.getCanonicalPath());
                getAllFilesRecursive(file, fileList);
            } else {
                log.info("Get file:" + file.getCanonicalPath());
            }
        }
    }

    /**
     * Writes to a zip file.
     *
     * @param directoryToZip Director that contains the files to zip.
     * @param fileList       List of files to write to the zip.
     * @return Returns the path to the new zip file.
     * @throws IOException
     */
    public static String writeZipFile(File directoryToZip, Collection<File> fileList) throws IOException {

        // The zip is written beside the directory, not inside it: "/tmp/build" gives
        // "/tmp/build.zip".
        String zipFileFullPath = directoryToZip + ".zip";

        try (FileOutputStream fos = new FileOutputStream(zipFileFullPath)) {
            // Create the zip output stream
            try (ZipOutputStream zos = new ZipOutputStream(fos)) {
                // Put the files in the output stream.
                for (File file : fileList) {
                    // Directories get no entries of their own, so an empty directory does not
                    // appear in the zip.
                    if (!file.isDirectory()) {

                        log.info("Add File: " + file.getName());

                        // ZipEntry constructor takes the name of the zip items
                        String zipFilePath = getRelativePath(directoryToZip, file);
                        log.info("Writing '" + zipFilePath + "' to zip file");
                        // ZipArchiveEntry extends java.util.zip.ZipEntry, which is why it can be
                        // handed to this java.util.zip stream.
                        ZipArchiveEntry zipEntry = new ZipArchiveEntry(zipFilePath);
                        zos.putNextEntry(zipEntry);

                        // Get the file contents
                        byte[] bytes = new byte[BUFFER_SIZE];
                        try (FileInputStream fis = new FileInputStream(file)) {
                            int length;
                            // read returns -1 only at end of file. A zero-length read writes
                            // nothing and the loop continues.
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                        }

                        // Each entry must be closed before the next putNextEntry call.
                        zos.closeEntry();
                    }
                }
            }
        }
        // Return the path to the new zip file.
        return zipFileFullPath;
    }

    /**
     * Gets the relative path to the base from the actual
     *
     * @param base   Base path.
     * @param actual Actual path that we won't to make a new path from.
     * @return A path that is the base plus the relative path of the actual.
     */
    public static String getRelativePath(File base, File actual) {

        // Get the path to the actual file
        Path pathAbsolute = Paths.get(actual.getAbsolutePath());

        // Get the absolute path of the base.
        Path pathBase = Paths.get(base.getAbsolutePath());

        // Get the relative path of the actual to the base.
        Path pathRelative = pathBase.relativize(pathAbsolute);

        // A base of /a and a file /a/b/c.txt give "b/c.txt". A file outside base gives a name
        // starting with "..".
        return pathRelative.toString();
    }

    private ZipUtils() {
    }

}
