/*
 * Detects the operating system and architecture of the local machine or of a remote server, and
 * builds command lines shaped for that system. Probes go through runProc, which runs a command
 * through ProcUtils, on the remote server when one is given, and returns trimmed stdout only when
 * the exit code is 0, so an absent value means the probe failed. The detection results feed the
 * 64-bit check, the kill commands, path canonicalisation and CommandBuilder, which detects the
 * system once at construction and uses it to shape added paths and scripts and the final command.
 */
package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.LogLevel;
import com.appdynamics.voltron.test.utils.ssh.RemoteServer;
import com.appdynamics.voltron.utils.PlatformOperatingSystem;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

import org.apache.commons.lang.SystemUtils;

public class PlatformUtils {
    /**
     * Time limit in milliseconds for each probe command; 60000 ms is one minute.
     */
    private static final long PROBE_TIMEOUT_MS = 60000;

    /**
     * These matchers read the output of uname, or of cmd /c ver when uname fails. Linux, Darwin,
     * SunOS and AIX must match the whole trimmed output, ignoring case.
     */
    private static boolean isLinux(String os) {
        return "Linux".equalsIgnoreCase(os);
    }

    private static boolean isMacOSX(String os) {
        return "Darwin".equalsIgnoreCase(os);
    }

    private static boolean isSunOS(String os) {
        return "SunOS".equalsIgnoreCase(os);
    }

    /**
     * A case-sensitive substring match, because the ver output carries more text than the system
     * name.
     */
    private static boolean isWindows(String os) {
        return os.contains("Microsoft Windows");
    }

    private static boolean isAix(String os) {
        return "AIX".equalsIgnoreCase(os);
    }

    /**
     * Also a case-sensitive substring, since the Cygwin uname output carries a suffix after the
     * name.
     */
    private static boolean isCygwin(String os) {
        return os.contains("CYGWIN");
    }

    /**
     * Each system is probed in its own way and Mac OS X is taken as 64-bit without a probe. AIX,
     * HP_UX and any other value end in the "Unsupported OS" exception. When a probe fails, Guava's
     * Optional.get() on the absent result throws IllegalStateException instead of returning false.
     */
    public static boolean safeCheckIs64BitPlatform(PlatformOperatingSystem operatingSystem, Optional<RemoteServer> remoteServer) throws RuntimeException {

        if (operatingSystem == PlatformOperatingSystem.WINDOWS) {
            // The variable exists only on 64-bit Windows. A remote server's own cmd echoes it, or
            // its name between '%' signs when it is not set.
            if (remoteServer.isPresent()) {
                return !runProc(new String[]{"cmd /c echo %PROGRAMFILES(x86)%"}, remoteServer).get().contains("%");
            }
            // Locally, System.getenv gives null when the variable is not set, which reads as
            // 32-bit.
            String progFiles = System.getenv("PROGRAMFILES(x86)");
            return progFiles != null;
        }

        if (operatingSystem == PlatformOperatingSystem.LINUX || operatingSystem == PlatformOperatingSystem.CYGWIN) {
            // Only an exact "x86_64" counts, so for example "i686" or "aarch64" give false.
            Optional<String> archOpt = runProc(new String[]{"uname", "-m"}, remoteServer);
            return "x86_64".equalsIgnoreCase(archOpt.get());
        }

        if (operatingSystem == PlatformOperatingSystem.SOLARIS) {
            // True when the isainfo kernel line mentions "64-bit".
            Optional<String> archOpt = runProc(new String[]{"/usr/bin/isainfo", "-kv"}, remoteServer);
            return archOpt.get().contains("64-bit");
        }

        if (operatingSystem == PlatformOperatingSystem.MAC_OSX) {
            return true;
        }

        throw new RuntimeException("Unsupported OS");
    }

    /**
     * Only Solaris gets a name: output containing "sparc" in any case gives "sparcv9" and anything
     * else gives "x64". Every other system gets an empty string and no probe is run.
     */
    public static String detectArchitecture(final PlatformOperatingSystem operatingSystem, final Optional<RemoteServer> remoteServer) {
        if (operatingSystem == PlatformOperatingSystem.SOLARIS) {
            Optional<String> archOpt = runProc(new String[]{"/usr/bin/isainfo", "-kv"}, remoteServer);
            if (!archOpt.isPresent()) {
                throw new RuntimeException("Architecture cannot be detected.");
            }
            String arch = archOpt.get();
            if (arch.toLowerCase().contains("sparc")) {
                return "sparcv9";
            } else {
                return "x64";
            }

        } else {
            return "";
        }
    }

    public static PlatformOperatingSystem detectPlatformOperatingSystem(Optional<RemoteServer> remoteServer) {
        if (remoteServer.isPresent()) {
            return PlatformUtils.detectRemoteOperatingSystem(remoteServer.get());
        } else {
            return PlatformUtils.detectLocalOperatingSystem();
        }
    }

    /**
     * uname is tried first; only when it exits non-zero is cmd /c ver run. The matchers are then
     * checked in order, and an output none of them accepts is reported in the exception.
     */
    public static PlatformOperatingSystem detectRemoteOperatingSystem(RemoteServer remoteServer) {
        String operatingSystemName;
        Optional<String> operatingSystemNameOpt = runProc(new String[]{"uname"}, Optional.of(remoteServer));
        if (!operatingSystemNameOpt.isPresent()) {
            operatingSystemNameOpt = runProc(new String[]{"cmd /c ver"}, Optional.of(remoteServer));
        }
        if (!operatingSystemNameOpt.isPresent()) {
            throw new RuntimeException("Could not retrieve remote operating system");
        } else {
            operatingSystemName = operatingSystemNameOpt.get();
        }

        if (isLinux(operatingSystemName)) {
            return PlatformOperatingSystem.LINUX;
        }
        if (isMacOSX(operatingSystemName)) {
            return PlatformOperatingSystem.MAC_OSX;
        }
        if (isSunOS(operatingSystemName)) {
            return PlatformOperatingSystem.SOLARIS;
        }
        if (isWindows(operatingSystemName)) {
            return PlatformOperatingSystem.WINDOWS;
        }
        if (isAix(operatingSystemName)) {
            return PlatformOperatingSystem.AIX;
        }
        if (isCygwin(operatingSystemName)) {
            return PlatformOperatingSystem.CYGWIN;
        }
        throw new RuntimeException("Remote operating system not supported - " + operatingSystemName);
    }

    /**
     * Relies on the commons-lang SystemUtils flags of the running JVM. Solaris and SunOS both map
     * to SOLARIS, and no branch here returns CYGWIN or MAC-only variants beyond MAC_OSX.
     */
    public static PlatformOperatingSystem detectLocalOperatingSystem() {
        PlatformOperatingSystem operatingSystem;
        if (SystemUtils.IS_OS_LINUX) {
            operatingSystem = PlatformOperatingSystem.LINUX;
        } else if (SystemUtils.IS_OS_MAC) {
            operatingSystem = PlatformOperatingSystem.MAC_OSX;
        } else if (SystemUtils.IS_OS_SOLARIS) {
            operatingSystem = PlatformOperatingSystem.SOLARIS;
        } else if (SystemUtils.IS_OS_SUN_OS) {
            operatingSystem = PlatformOperatingSystem.SOLARIS;
        } else if (SystemUtils.IS_OS_HP_UX) {
            operatingSystem = PlatformOperatingSystem.HP_UX;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            operatingSystem = PlatformOperatingSystem.WINDOWS;
        } else if (SystemUtils.IS_OS_AIX) {
            operatingSystem = PlatformOperatingSystem.AIX;
        } else {
            throw new RuntimeException(String.format("Unsupported os - %s", SystemUtils.OS_NAME));
        }
        return operatingSystem;
    }

    /**
     * Same check as safeCheckIs64BitPlatform, with the system found locally and no remote server.
     */
    public static boolean safeCheckLocalDetectIs64BitPlatform() {
        final PlatformOperatingSystem operatingSystem = detectLocalOperatingSystem();
        return safeCheckIs64BitPlatform(operatingSystem, Optional.<RemoteServer>absent());
    }

    /**
     * The result can be null, since System.getenv gives null for an unset variable.
     */
    public static String getEnvironmentVariable(@NonNull String variableName, Optional<RemoteServer> remoteServer) {
        String result;
        if (remoteServer.isPresent()) {
            result = remoteServer.get().getEnvironmentVariable(variableName);
        } else {
            result = System.getenv(variableName);
        }

        return result;
    }

    /**
     * Preference order: a non-empty JAVA_HOME, then absent for a remote server, then the java.home
     * property of the running JVM. An empty JAVA_HOME is treated as unset.
     */
    public static Optional<String> getSystemJavaPath(Optional<RemoteServer> remoteServer) {

        String javaHomeEnvVar = getEnvironmentVariable("JAVA_HOME", remoteServer);

        Optional<String> result;

        if (javaHomeEnvVar != null && !javaHomeEnvVar.isEmpty()) {
            // Set to the one from the loaded env.
            result = Optional.of(javaHomeEnvVar);
        } else if (remoteServer.isPresent()) {
            // There is no remote JAVA_HOME so we need to fail.
            result = Optional.absent();
        } else {
            // No JAVA_HOME at hand just assume the same as this java.
            result = Optional.of(System.getProperty("java.home"));
        }

        return result;
    }

    public static boolean operatingSystemIsWindowsOrCygwin(Optional<RemoteServer> remoteServer) {
        PlatformOperatingSystem operatingSystem = PlatformUtils.detectPlatformOperatingSystem(remoteServer);
        return (operatingSystem == PlatformOperatingSystem.WINDOWS || operatingSystem == PlatformOperatingSystem.CYGWIN);
    }

    /**
     * Interruption, timeout and execution failures are wrapped in RuntimeException, while a
     * non-zero exit code only makes the result absent.
     */
    private static Optional<String> runProc(String[] cmd, Optional<RemoteServer> remoteServer) {
        try {
            ProcUtils.Output output = ProcUtils.builder()
                .logOutputStreams(LogLevel.DEBUG)
                .setCmd(cmd)
                .setRemoteServerConfig(remoteServer.orNull())   // if present, will run on remote
                .build()
                .runAndReturnOutput(PROBE_TIMEOUT_MS);
            if (output.getRetVal() != 0) {
                return Optional.absent();
            } else {
                return Optional.of(output.getStdout().trim());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // thread was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * On Windows and Cygwin, wmic terminates every process whose command line contains the
     * filename, for example "%agent.jar%". Elsewhere the ps, grep, awk, xargs kill pipeline is
     * split into tokens, with each pipe symbol as its own element.
     */
    public static String[] getKillCommand(final String filename, final PlatformOperatingSystem operatingSystem) {
        final String[] killCmd;
        if (operatingSystem == PlatformOperatingSystem.WINDOWS || operatingSystem == PlatformOperatingSystem.CYGWIN) {
            killCmd = new String[]{"wmic", "process", "WHERE", "\"commandline LIKE '%" + filename + "%'\"", "Call", "Terminate"};
        } else {
            killCmd = new String[]{"ps", "-aef", "|", "grep", filename, "|", "awk", "'{print $2}'", "|", "xargs", "kill"};
        }
        return killCmd;
    }

    /**
     * Runs the remote system probe on every call before choosing the command.
     */
    public static String[] getKillCommand(final String fileName, final RemoteServer remoteServer) {
        return getKillCommand(fileName, detectRemoteOperatingSystem(remoteServer));
    }

    /**
     * Cygwin paths only have backslashes turned into slashes, with no probe. Other systems go
     * through PlatformFile, which resolves locally or asks the remote file system for the absolute
     * path.
     */
    public static String getCanonicalPath(final String path, final PlatformOperatingSystem operatingSystem, final Optional<RemoteServer> remoteServer) {
        if (operatingSystem == PlatformOperatingSystem.CYGWIN) {
            return path.replace("\\", "/");
        } else {
            return new PlatformFile(path, remoteServer).getCanonicalPath();
        }
    }

    /**
     * Both fields come from separate detection calls, so a remote server is probed twice during
     * construction. buildCommand changes cmdList, so it is meant to be called once; a second call
     * on Cygwin would wrap the command again.
     */
    public static class CommandBuilder {
        private final List<String> cmdList = new ArrayList<>();
        private final PlatformOperatingSystem operatingSystem;
        private final boolean operatingSystemIsWindowsOrCygwin;

        public CommandBuilder(Optional<RemoteServer> remoteServer) {
            this.operatingSystem = PlatformUtils.detectPlatformOperatingSystem(remoteServer);
            this.operatingSystemIsWindowsOrCygwin = PlatformUtils.operatingSystemIsWindowsOrCygwin(remoteServer);
        }

        public void addToCmdList(String str) {
            this.cmdList.add(str);
        }

        /**
         * On Windows and Cygwin the script runs through cscript without its banner, and its path
         * still goes through addPathToCmdList.
         */
        public void addScriptToCmdList(String scriptPath) {
            if (this.operatingSystemIsWindowsOrCygwin) {
                // Run the script through cscript without its logo banner.
                this.cmdList.add("cscript");
                this.cmdList.add("//nologo");
            }

            this.addPathToCmdList(scriptPath);
        }

        public void addPathToCmdList(String path) {
            if (this.operatingSystem == PlatformOperatingSystem.CYGWIN) {
                // On Cygwin the path is converted to Windows form when the command runs, through
                // cygpath command substitution, for example /cygdrive/c/app becomes C:\app.
                this.cmdList.add("$(cygpath -w \"" + path + "\")");
            } else {
                this.cmdList.add(path);
            }
        }

        /**
         * Each entry becomes propType followed by key and optional value, so propType "-D" with
         * key "a" and value "1" gives "-Da=1", and an absent value gives "-Da". Order follows the
         * map's iteration order.
         */
        public void addPropertiesToCommandList(String propType, Map<String, Optional<String>> systemProperties) {
            for (Map.Entry<String, Optional<String>> sysProp : systemProperties.entrySet()) {
                String propCmd = getPropCmd(sysProp);
                this.cmdList.add(propType + propCmd);
            }
        }

        private static String getPropCmd(Map.Entry<String, Optional<String>> sysProp) {
            String propCmd = sysProp.getKey();
            Optional<String> optionalValue = sysProp.getValue();
            if (optionalValue.isPresent()) {
                propCmd += "=" + optionalValue.get();
            }
            return propCmd;
        }

        /**
         * On Cygwin, [a, b] becomes [cmd, /C, ", a, b, "], with the quotes as separate elements at
         * the start and end.
         */
        public String[] buildCommand() {
            if (this.operatingSystem == PlatformOperatingSystem.CYGWIN) {
                // Run the command in a quoted cmd instance.
                this.cmdList.add(0, "cmd");
                this.cmdList.add(1, "/C");
                this.cmdList.add(2, "\"");
                this.cmdList.add("\"");
            }

            return this.cmdList.toArray(new String[this.cmdList.size()]);
        }
    }
}
