/*
 * Exercises ZipUtils, JarUtils and the small helpers of the test utilities on real files in a
 * temporary folder. Zips are built entry by entry with Commons Compress so Unix modes can be set,
 * and each entry's content is its own name. The last test runs DependenciesUtil in a child JVM
 * through main(), with its working directory set to a temporary codebase holding a gradlew script.
 * It reads the outcome from the exit code and output.
 */
package com.appdynamics.voltron.test.utils;

import com.appdynamics.voltron.extensions.testext.Events;
import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes entries as name and mode pairs, so entries must have an even length; each entry's body
     * is its name in UTF-8, which lets a test check content by path.
     */
    private File zipOf(String name, Object... entries) throws Exception {
        File zip = folder.newFile(name);
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipArchiveEntry entry = new ZipArchiveEntry((String) entries[i]);
                entry.setUnixMode((Integer) entries[i + 1]);
                out.putArchiveEntry(entry);
                out.write(((String) entries[i]).getBytes(Charsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return zip;
    }

    /**
     * Gives permissions in rwx form, such as rw-r----- for mode 0640; needs a POSIX file system.
     */
    private static String perms(File file) throws Exception {
        return PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    public void unzipKeepsPermissionsAndStaysInItsFolder() throws Exception {
        File target = new File(folder.getRoot(), "out");
        // 0755 and 0640 are octal modes, checked below as rwxr-xr-x and rw-r-----.
        ZipUtils.unzip(zipOf("good.zip", "bin/run.sh", 0755, "conf/app.conf", 0640), target);
        assertEquals("rwxr-xr-x", perms(new File(target, "bin/run.sh")));
        assertEquals("rw-r-----", perms(new File(target, "conf/app.conf")));
        assertEquals("conf/app.conf", Files.asCharSource(new File(target, "conf/app.conf"), Charsets.UTF_8).read());

        try {
            // An entry name climbing out with .. must make unzip fail instead of writing next to
            // the target folder.
            ZipUtils.unzip(zipOf("evil.zip", "../evil.txt", 0644), new File(folder.getRoot(), "evil"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("outside of the target directory"));
        }
        // Nothing may land in the folder's parent, which is where ../evil.txt would resolve.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void writtenZipHoldsTheWholeTree() throws Exception {
        File dir = folder.newFolder("tree");
        Files.write("top", new File(dir, "top.txt"), Charsets.UTF_8);
        File nested = new File(dir, "a/b/deep.txt");
        Files.createParentDirs(nested);
        Files.write("deep", nested, Charsets.UTF_8);

        // The zip is written beside the folder, named after it with .zip added, and holds paths
        // relative to the folder.
        String zip = ZipUtils.writeZipFile(dir, ZipUtils.getAllFiles(dir));
        assertEquals(dir.getPath() + ".zip", zip);
        File copy = new File(folder.getRoot(), "copy");
        ZipUtils.unzip(new File(zip), copy);
        // Nested paths survive the round trip, so entries keep their directories.
        assertEquals("deep", Files.asCharSource(new File(copy, "a/b/deep.txt"), Charsets.UTF_8).read());
        assertEquals("top", Files.asCharSource(new File(copy, "top.txt"), Charsets.UTF_8).read());
        // The entries carry no Unix permissions, so the files keep the defaults.
        assertTrue(perms(new File(copy, "top.txt")).startsWith("rw"));
    }

    /**
     * Public and static so the jar's class loader can load it by name.
     */
    public static class Nested {
    }

    @Test
    public void jarOfClassesAndFilesLoads() throws Exception {
        File extra = folder.newFile("settings.txt");
        Files.write("value", extra, Charsets.UTF_8);
        File jar = new File(folder.getRoot(), "lib.jar");
        // The map key is the folder inside the jar that the listed files go to.
        JarUtils.createJarArchive(jar, Arrays.<Class<?>>asList(Events.class, Nested.class),
                ImmutableMap.<String, List<File>>of("/conf/", Collections.singletonList(extra)));
        // A null parent leaves only the bootstrap loader above, so these classes must come from
        // the jar rather than the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            Class<?> loaded = loader.loadClass(Events.class.getName());
            // The same loader shows the jar's copy was loaded, not the test's own class.
            assertSame(loader, loaded.getClassLoader());
            assertNotNull(loaded.getField("EVENTS").get(null));
            assertSame(loader, loader.loadClass(Nested.class.getName()).getClassLoader());
            // The file placed under /conf/ is found as conf/settings.txt.
            assertEquals("value", new String(com.google.common.io.ByteStreams.toByteArray(
                    loader.getResourceAsStream("conf/settings.txt")), Charsets.UTF_8));
        }
    }

    @Test
    public void smallHelpers() throws Exception {
        // The path points at a real file for a resource on the test classpath, and a missing
        // resource raises IllegalStateException.
        assertTrue(new File(ResourceUtils.resourceFilePath("/simplelogger.properties")).isFile());
        try {
            ResourceUtils.resourceFilePath("/missing.properties");
            fail();
        } catch (IllegalStateException expected) {
        }

        int[] ports = HttpUtils.findFreePorts(2);
        // Ports found in one call differ.
        assertNotEquals(ports[0], ports[1]);
        // Binding a server socket to the port shows it was free.
        try (ServerSocket socket = new ServerSocket(HttpUtils.findFreePortOrFail())) {
            assertTrue(socket.isBound());
        }

        // Values are whole minutes, and the argument moves the result by that many minutes: 2
        // gives 120000 ms more than 0.
        assertEquals(0, TimeUtils.getMinuteMillis(0) % 60_000);
        assertEquals(120_000, TimeUtils.getMinuteMillis(2) - TimeUtils.getMinuteMillis(0));
        long start = System.currentTimeMillis();
        TimeUtils.sleep(100);
        // The sleep lasts at least the time asked for.
        assertTrue(System.currentTimeMillis() - start >= 100);

        assertTrue(VoltronPredicates.IS_IPV4_ADDRESS.apply("10.1.2.3/24"));
        // A prefix length over 32 is rejected, so /24 passes and /33 fails.
        assertFalse(VoltronPredicates.IS_IPV4_ADDRESS.apply("10.1.2.3/33"));
        assertTrue(VoltronPredicates.IS_IPV4_ADDRESS_WITH_SCOPE.apply("10.1.2.3 [link]"));
        // Only some scope names are accepted; link passes and moon does not.
        assertFalse(VoltronPredicates.IS_IPV4_ADDRESS_WITH_SCOPE.apply("10.1.2.3 [moon]"));
        assertTrue(VoltronPredicates.IS_IPV6_ADDRESS.apply("fe80::1/64"));
        assertTrue(VoltronPredicates.IS_IPV6_ADDRESS.apply("::1/128"));
        assertTrue(VoltronPredicates.IS_MAC_ADDRESS.apply("00:1A:2b:3c:4D:5e"));
        // Five groups are one short of a MAC address; mixed case is allowed.
        assertFalse(VoltronPredicates.IS_MAC_ADDRESS.apply("00:1A:2b:3c:4D"));
        assertTrue(VoltronPredicates.IS_OPERATING_SYSTEM.apply("Linux"));
        assertTrue(VoltronPredicates.GT_ZERO.apply(1L));
        assertFalse(VoltronPredicates.GT_ZERO.apply(0L));
        assertTrue(VoltronPredicates.IS_PERCENTAGE.apply(100L));
        // Percentages run up to 100; 101 fails.
        assertFalse(VoltronPredicates.IS_PERCENTAGE.apply(101L));
    }

    /**
     * Run from a codebase root: prints where DependenciesUtil found the file named by the second argument
     * for the project named by the first, running Gradle if the third argument is "true".
     */
    public static void main(String[] args) {
        // Entry point for runFromRoot, which runs it in a child JVM so DependenciesUtil sees the
        // temporary codebase as its working directory.
        System.out.println("FOUND " + new DependenciesUtil(args[0]).getDependency(args[1], Boolean.parseBoolean(args[2])));
    }

    private ProcUtils.Output runFromRoot(File root, String project, String file, boolean runGradle) throws Exception {
        // Reuses this JVM's java binary and class path, so the child can load FilesTest and
        // DependenciesUtil.
        return ProcUtils.builder()
                .setCmd(new String[]{System.getProperty("java.home") + "/bin/java", "-cp",
                        System.getProperty("java.class.path"), FilesTest.class.getName(), project, file,
                        String.valueOf(runGradle)})
                .setWorkingDir(root.getPath())
                .build().runAndReturnOutput(60_000);
    }

    @Test
    public void dependencyIsCopiedByTheGradleStandIn() throws Exception {
        File root = folder.newFolder("codebase");
        File gradlew = new File(root, "gradlew");
        // Copied from stubs/gradlew under the test's working directory and made executable, since
        // the child calls it when asked to run Gradle.
        Files.copy(new File("stubs/gradlew"), gradlew);
        assertTrue(gradlew.setExecutable(true));
        File kept = new File(root, "sub/proj/int-test-deps/a.zip");
        Files.createParentDirs(kept);
        Files.write("zip", kept, Charsets.UTF_8);

        // Without running Gradle, a file that exists only under int-test-deps is not found and the
        // child exits with an error.
        ProcUtils.Output refused = runFromRoot(root, "sub/proj", "a.zip", false);
        assertNotEquals(0, refused.getRetVal());
        assertTrue(refused.getStderr(), refused.getStderr().contains("Did not find the dependencya.zip"));

        // With Gradle run, the file is reported and present under sub/proj/build/dependencies.
        ProcUtils.Output found = runFromRoot(root, "sub/proj", "a.zip", true);
        assertEquals(found.getStderr(), 0, found.getRetVal());
        assertTrue(found.getStdout(), found.getStdout().contains("FOUND sub/proj/build/dependencies/a.zip"));
        assertTrue(new File(root, "sub/proj/build/dependencies/a.zip").isFile());

        ProcUtils.Output missing = runFromRoot(root, "sub/proj", "b.zip", true);
        // A file absent from the codebase is still missing after Gradle runs, and the error says
        // so.
        assertTrue(missing.getStderr(), missing.getStderr().contains("even after running gradle"));
    }
}
