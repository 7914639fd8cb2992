package com.appdynamics.voltron.test.utils;

import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GradleUtil {
    private static final Logger log = LoggerFactory.getLogger(GradleUtil.class);

    private static final int BUILD_PROC_TIMEOUT_SECS = 3600;

    private static final String GRADLE_FILE = "gradlew";
    private static final String PROJECT_DIR_PATH_OPTION = "-p";


    /**
     * Runs gradle from the given working directory by finding the starting
     * gradle wrapper command in {@code gradleFilePathFromCodebase}.
     *
     * @param gradleFilePathFromCodebase a relative path of a directory
     * 	containing a build.gradle file relative to a the root of the
     * 	codebase/directory under version control (the one that has the gradlew
     * 	wrapper scripts).
     * @param systemProperty the system properties to be passed to the gradle
     * 	program. Must have the format "-Pname=value".
     * @param gradleCommand the gradle command to run.
     * @param workingDirectory working directory to run from. The present working
     * 	directory should be the root dir of the project or the root of the codebase
     * 	and not absolute. The new working directory must be a relative path of a
     * 	directory under the codebase root directory.
     */
    public static void runGradleCommandFromDirectory(
            String gradleFilePathFromCodebase, String[] systemProperty, String gradleCommand,
            Optional<String> workingDirectory) {

        // Gives "./gradlew", or "gradlew.bat" on Windows.
        String gradleCmd = buildGradleCommand();

        // Walks up from user.dir to the nearest directory containing a file named gradlew, without
        // the .bat suffix, even on Windows.
        File rootDir = getCodebaseRootDir();
        if (!rootDir.exists()) {
            log.debug("Did not find root codebase directory");
            throw new RuntimeException("Did not find root codebase directory");
        }

        File gradlewFile = findGradlewFileAtCodebase(gradleCmd, rootDir);
        // This is the absolute project directory handed to gradle through -p.
        Path gradleFilePath = Paths.get(rootDir.getAbsolutePath(), gradleFilePathFromCodebase);

        // Defaults to the codebase root. A given workingDirectory is resolved against the root,
        // not against user.dir.
        String workingDirectoryPath = rootDir.getAbsolutePath();
        if(workingDirectory.isPresent()) {
            workingDirectoryPath = Paths.get(
                    rootDir.getAbsolutePath(), workingDirectory.get()).toString();
        }

        try {
            ArrayList<String> commands = new ArrayList<>();
            // Example argument list: [/root/gradlew, -p, /root/sub/proj, -Pa=b, copyIntTestDeps].
            // The properties must come before the task name.
            commands.add(gradlewFile.getCanonicalPath());
            commands.add(PROJECT_DIR_PATH_OPTION);
            commands.add(gradleFilePath.toString());
            if (systemProperty.length != 0) {
                commands.addAll(Arrays.asList(systemProperty));
            }
            commands.add(gradleCommand);

            ProcUtils.Output output = ProcUtils.builder()
                    .setCmd(commands.toArray(new String[commands.size()]))
                    .setWorkingDir(workingDirectoryPath)
                    .logOutputStreams(LogLevel.DEBUG)
                    .build()
                    .runAndReturnOutput(TimeUnit.SECONDS.toMillis(BUILD_PROC_TIMEOUT_SECS));

            // Success is judged only by gradle's "BUILD SUCCESSFUL" line in stdout, not by an exit
            // status.
            if (!output.getStdout().contains("BUILD SUCCESSFUL")) {
                log.error("Gradle execution failed:\n{}\n{}", output.getStdout(), output.getStderr());
                throw new RuntimeException("Gradle execution failed");
            }
        } catch(Exception e) {
            // This also wraps the RuntimeException thrown just above, so that failure arrives as a
            // nested cause.
            throw new RuntimeException("Gradle execution failed", e);
        }
    }

    private static File getCodebaseRootDir() {
        String workingDir = System.getProperty("user.dir");
        File currentDir = new File(workingDir);
        // Stops at the filesystem root, where getParentFile returns null.
        while (currentDir != null && currentDir.exists()) {
            File file = new File(currentDir, GRADLE_FILE);
            if (file.exists()) {
                return currentDir;
            }
            currentDir = currentDir.getParentFile();
        }
        throw new RuntimeException("Could not find the codebase root dir containing gradlew scripts.");
    }

    private static File findGradlewFileAtCodebase(String gradleCmd, File rootDir) {
        // A relative path is first resolved against the working directory and only then against
        // rootDir.
        File gradlewFile = new File(gradleCmd);
        if (!gradlewFile.exists()) {
            gradlewFile = new File(rootDir, gradleCmd);
            if (!gradlewFile.exists()) {
                log.debug("Did not find gradlew file at codebase");
                throw new RuntimeException("Could not find gradlew in the current dir or root.");
            }
        }
        return gradlewFile;
    }

    private static String buildGradleCommand() {
        String gradleCmd = "./" + GRADLE_FILE;

        if (SystemUtils.IS_OS_WINDOWS) {
            gradleCmd = GRADLE_FILE + ".bat";
        }

        return gradleCmd;
    }
}
