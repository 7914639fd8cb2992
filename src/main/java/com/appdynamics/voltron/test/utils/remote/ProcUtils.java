package com.appdynamics.voltron.test.utils.remote;

import com.appdynamics.voltron.test.utils.AssertUtils;
import com.appdynamics.voltron.test.utils.IProcessTerminator;
import com.appdynamics.voltron.test.utils.LogLevel;
import com.appdynamics.voltron.test.utils.LogOutputStream;
import com.appdynamics.voltron.test.utils.ssh.RemoteProcess;
import com.appdynamics.voltron.test.utils.ssh.RemoteServer;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for process manipulation.
 */
public final class ProcUtils {

  /**
   * Default logger instance is logger for current class.
   */
  private static final Logger log = LoggerFactory.getLogger(ProcUtils.class);

  /**
   * Util class - hide constructor.
   */
  private ProcUtils() {
    // do nothing
  }

  /**
   * Thread that reads given input stream as long as the stream is open. It can be used to consume output from the started
   * process and to prevent process dead-locked when its internal buffers are full and nobody is reading from {@code stdout}
   * and {@code stderr} streams.
   */
  public static class StreamGobbler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(StreamGobbler.class);
    private final InputStream in;
    private final Optional<? extends OutputStream> logOutputStream;
    private final byte[] buff;
    private String result;

    public StreamGobbler(InputStream procInputStream, String cmdString, Optional<? extends OutputStream> logOutputStream) {
      this.in = procInputStream;
      this.logOutputStream = logOutputStream;
      this.buff = new byte[512];
      // Daemon threads, so a gobbler blocked on a stream that never closes does not keep the JVM
      // alive.
      setDaemon(true);
      setName("StreamGobbler-" + cmdString);
    }

    @Override
    public void run() {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      int bytesRead;
      try {
        // Reads until the stream reaches EOF. Each chunk is kept for the result and also copied to
        // the optional log stream.
        while ((bytesRead = in.read(buff)) != -1) {
          out.write(buff, 0, bytesRead);
          if (logOutputStream.isPresent()) {
            logOutputStream.get().write(buff, 0, bytesRead);
          }
        }
        // result is set only after end of stream is reached. It stays null on an IOException, or
        // if the reader is still running when getResult() is called. The bytes are decoded with
        // the platform default charset.
        result = out.toString();
      } catch (IOException e) {
        log.warn("Could not get output", e);
      }
    }

    public String getResult() {
      return result;
    }
  }

  /**
   * stdout and stderr may be null when the matching gobbler failed or did not finish in time.
   * retVal is always the real exit code.
   */
  @Data
  @AllArgsConstructor
  public static class Output {

    private final String stdout;
    private final String stderr;
    private final int retVal;
  }

  /**
   * Creates a new builder for configuring and running a process.
   *
   * @return new {@link ProcBuilder}
   */
  public static ProcBuilder builder() {
    return new ProcBuilder();
  }

  private static Process getRuntimeProcess(@NonNull String[] cmd, @NonNull Optional<String[]> envp,
          @NonNull Optional<String> workingDir) throws IOException {
    File workingDirFile = null;
    if (workingDir.isPresent()) {
      workingDirFile = new File(workingDir.get());
    }

    String[] currentEnvVars = buildEnvVarsArrayFromMap(System.getenv());
    if (envp.isPresent()) {
      // The caller's entries are added to the inherited environment, not used in its place.
      currentEnvVars = (String[]) ArrayUtils.addAll(currentEnvVars, envp.get());
    }

    return Runtime.getRuntime().exec(cmd, currentEnvVars, workingDirFile);
  }

  public static String[] buildEnvVarsArrayFromMap(Map<String, String> environmentVars) {
    List<String> varsList = new ArrayList<>();
    // Each entry becomes "name=value", e.g. {PATH -> /bin} gives "PATH=/bin". Order follows the
    // map's iteration order, and a null value yields the text "null".
    for (String varName : environmentVars.keySet()) {
      String varValue = environmentVars.get(varName);
      varsList.add(varName + "=" + varValue);
    }

    return varsList.toArray(new String[varsList.size()]);
  }

  /**
   * Starts native process with given command asynchronously and returns {@link java.util.concurrent.Future} with
   * {@link ProcUtils.Output}.
   *
   * @param cmd               command to release - should contain array of command parts
   * @param envp              optional list of environment settings that should be set before process starts
   * @param stdin             optional to give some input to process when starting
   * @param workingDir        working directory for started process
   * @param processName       custom process name to display in logs
   * @param stdoutOutputStream  OutputStream to write process' stdout output to.
   * @param stderrOutputStream  OutputStream to write process' stderr output to.
   * @param terminator        Terminator used to stop the process
   * @return {@link java.util.concurrent.Future} with {@link ProcUtils.Output} as result
   */
  private static Future<Output> runBackgroundProcAndReturnOutput(@NonNull final String[] cmd,
          @NonNull final Optional<String[]> envp, @NonNull final Optional<byte[]> stdin,
          @NonNull final Optional<String> workingDir, @NonNull final Optional<String> processName,
          @NonNull final Optional<? extends OutputStream> stdoutOutputStream,
          @NonNull final Optional<? extends OutputStream> stderrOutputStream,
          @NonNull final Optional<? extends IProcessTerminator> terminator,
          @NonNull final Optional<RemoteServer> remoteServerConfig) {
    String cmdStr = initializeCommandString(cmd, processName);
    final ExecutorService executor = initializeExecutorService(cmdStr);
    // The returned Future completes when the process exits and both gobblers have finished or
    // timed out.
    return executor.submit(new Callable<Output>() {

      @Override
      public Output call() throws Exception {
        try {
          final Process proc = startProcess(cmd, envp, stdin, workingDir, terminator, remoteServerConfig);

          // Start gobbling streams
          final StreamGobbler outStreamGobbler = new StreamGobbler(proc.getInputStream(), cmdStr + "-out",
                  stdoutOutputStream);
          outStreamGobbler.start();
          final StreamGobbler errStreamGobbler = new StreamGobbler(proc.getErrorStream(), cmdStr + "-err",
                  stderrOutputStream);
          errStreamGobbler.start();

          try {
          // Wait for proc to finish
            log.trace("Task now waiting for the proces {} to finish.", cmdStr);
            int retVal = proc.waitFor();

            // Finally, wait for the stream gobblers to finish
            outStreamGobbler.join(4000);
            if (outStreamGobbler.isAlive()) {
              log.error("Did not finish reading stdout");
            }
            errStreamGobbler.join(4000);
            if (errStreamGobbler.isAlive()) {
              log.error("Did not finish reading stderr");
          }

            // return advanced output
            return new Output(outStreamGobbler.getResult(), errStreamGobbler.getResult(), retVal);
          } catch(InterruptedException e) {
            log.debug("Process interrupted. Destroying...");
            destroyProcess(proc, terminator);
            outStreamGobbler.interrupt();
            errStreamGobbler.interrupt();
            throw e;
          }
        } catch (Throwable t) {
          log.debug("Caught exception while running.", t);
          // Wraps checked exceptions in a RuntimeException. Future.get() then reports it to the
          // caller as an ExecutionException.
          throw Throwables.propagate(t);
        } finally {
          // Runs on success, failure and interruption, so the per-call executor thread always ends
          // after its one task.
          executor.shutdown();
        }
      }
    });
  }

  /**
   * Starts native process with given command asynchronously and returns {@link java.util.concurrent.Future} with
   * {@link java.lang.Process}.
   *
   * @param cmd               command to release - should contain array of command parts
   * @param envp              optional list of environment settings that should be set before process starts
   * @param stdin             optional to give some input to process when starting
   * @param workingDir        working directory for started process
   * @param processName       custom process name to display in logs
   * @param stdoutOutputStream  OutputStream to write process' stdout output to.
   * @param stderrOutputStream  OutputStream to write process' stderr output to.
   * @param terminator        Terminator used to stop the process
   * @return {@link java.util.concurrent.Future} with {@link java.lang.Process} as result
   */
  private static Future<Process> runBackgroundProcAndReturnProcessStructure(@NonNull final String[] cmd,
          @NonNull final Optional<String[]> envp, @NonNull final Optional<byte[]> stdin,
          @NonNull final Optional<String> workingDir, @NonNull final Optional<String> processName,
          @NonNull final Optional<? extends OutputStream> stdoutOutputStream,
          @NonNull final Optional<? extends OutputStream> stderrOutputStream,
          @NonNull final Optional<? extends IProcessTerminator> terminator,
          @NonNull final Optional<RemoteServer> remoteServerConfig) {
    String cmdStr = initializeCommandString(cmd, processName);
    final ExecutorService executor = initializeExecutorService(cmdStr);
    return executor.submit(new Callable<Process>() {

      @Override
      public Process call() throws Exception {
        try {
          // Unlike the Output variant, no gobblers are started here. The caller must drain the
          // process's stdout and stderr, or it can block once the pipe buffers fill.
          return startProcess(cmd, envp, stdin, workingDir, terminator, remoteServerConfig);
        } catch (Throwable t) {
          log.debug("Caught exception while running.", t);
          throw Throwables.propagate(t);
        } finally {
          // Each call gets its own single-thread executor. Shutting it down after the one task
          // lets its thread end instead of lingering.
          executor.shutdown();
        }
      }
    });
  }

  private static String initializeCommandString(@NonNull String[] cmd, @NonNull final Optional<String> processName) {
    final String cmdStr;
    // A given process name replaces the built command string in thread names and log messages.
    if (processName.isPresent()) {
      cmdStr = processName.get();
    } else {
      cmdStr = buildCmdString(cmd);
    }
    return cmdStr;
  }

  private static ExecutorService initializeExecutorService(final String cmdStr) {
    return Executors.newSingleThreadExecutor(new ThreadFactory() {

      @Override
      public Thread newThread(final Runnable r) {
        Thread t = new Thread(r) {

          @Override
          public void run() {
            try {
              super.run();
            } catch (Throwable t) {
              log.debug("Caught an exception", t);
              throw Throwables.propagate(t);
            }
          }
        };
        // The thread name carries the command or process name, so the worker can be recognised in
        // thread dumps.
        t.setName("Process-" + cmdStr);
        return t;
      }
    });
  }
  
  private static Process startProcess(@NonNull final String[] cmd, @NonNull final Optional<String[]> envp, 
          @NonNull final Optional<byte[]> stdin, @NonNull final Optional<String> workingDir,
         @NonNull final  Optional<? extends IProcessTerminator> terminator, 
         @NonNull final Optional<RemoteServer> remoteServerConfig) {
    try {
      Process proc;
      if (remoteServerConfig.isPresent()) {
        proc = new RemoteProcess(remoteServerConfig.get(), cmd, envp, workingDir);
      } else {
        proc = getRuntimeProcess(cmd, envp, workingDir);
      }
      // proc is assigned in two branches, so it is not effectively final. The anonymous hook needs
      // this final copy.
      final Process procCopy = proc;
      // Registers one shutdown hook per started process, so the process is destroyed if the JVM
      // exits while it still runs. The hook is registered before stdin is written, so it is in
      // place even if writing input fails.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          destroyProcess(procCopy, terminator);
        }
      });
      sendInputToProcess(proc, stdin);
      return proc;
    } catch (Throwable t) {
      log.debug("Caught exception while running.", t);
      throw Throwables.propagate(t);
    }
  }
  
  private static void sendInputToProcess(@NonNull Process proc, @NonNull Optional<byte[]> stdin) {
    try {
      if (stdin.isPresent()) {
        OutputStream procIn = proc.getOutputStream();
        procIn.write(stdin.get());
        procIn.flush();
        // Closing stdin signals end of input. A process that reads until EOF would otherwise wait
        // forever. When no stdin is given, the stream is left open.
        procIn.close();
      }
    } catch (Throwable t) {
      log.debug("Caught exception while sending input to process.", t);
      throw Throwables.propagate(t);
    }
  }

  /**
   * Runs a command as a background process. Returns system process' {@code stdout} and {@code stderr} and return code.
   *
   * @param timeoutMillis     timeout for proc to finish
   * @param cmd               command to release - should contain array of command parts
   * @param envp              optional list of environment settings that should be set before process starts
   * @param stdin             optional to give some input to process when starting
   * @param workingDir        working directory for started process
   * @param processName       custom process name to display in logs
   * @param stdoutOutputStream  OutputStream to write process' stdout output to.
   * @param stderrOutputStream  OutputStream to write process' stderr output to.
   * @param terminator        Terminator used to stop the process
   * @return process {@code stdout} and {@code stderr} and return code as {@link ProcUtils.Output}
   *
   * @throws InterruptedException thrown if the current thread is interrupted while waiting
   * @throws TimeoutException thrown if process does not finish before provided timeout
   * @throws ExecutionException anything else
   */
  private static Output runProcAndReturnOutput(final long timeoutMillis, @NonNull final String[] cmd,
          @NonNull final Optional<String[]> envp, @NonNull final Optional<byte[]> stdin,
          @NonNull final Optional<String> workingDir, @NonNull final Optional<String> processName,
          final @NonNull Optional<? extends OutputStream> stdoutOutputStream,
          final @NonNull Optional<? extends OutputStream> stderrOutputStream,
          @NonNull final Optional<? extends IProcessTerminator> terminator,
          @NonNull final Optional<RemoteServer> remoteServerConfig)
          throws InterruptedException, TimeoutException, ExecutionException {
    Future<Output> parseFuture = runBackgroundProcAndReturnOutput(cmd, envp, stdin, workingDir, processName,
            stdoutOutputStream, stderrOutputStream, terminator, remoteServerConfig);
    try {
      return parseFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } finally {

      // If runner Thread did not finish yet
      if (!parseFuture.isDone()) {
        // Cancelling with interruption wakes the worker blocked in proc.waitFor(), and its
        // InterruptedException handler then destroys the process. So a timeout also kills the
        // process. The TimeoutException still reaches the caller.
        parseFuture.cancel(true);
      }
    }
  }

  /**
   * Runs a command as a background process. Returns system process' structure.
   *
   * @param timeoutMillis     timeout for proc to start
   * @param cmd               command to release - should contain array of command parts
   * @param envp              optional list of environment settings that should be set before process starts
   * @param stdin             optional to give some input to process when starting
   * @param workingDir        working directory for started process
   * @param processName       custom process name to display in logs
   * @param stdoutOutputStream  OutputStream to write process' stdout output to.
   * @param stderrOutputStream  OutputStream to write process' stderr output to.
   * @param terminator        Terminator used to stop the process
   * @return started process as {@link java.lang.Process}
   *
   * @throws InterruptedException thrown if the current thread is interrupted while waiting
   * @throws TimeoutException thrown if process does not start before provided timeout
   * @throws ExecutionException anything else
   */
  private static Process runProcAndReturnProcessStructure(final long timeoutMillis, @NonNull final String[] cmd,
          @NonNull final Optional<String[]> envp, @NonNull final Optional<byte[]> stdin,
          @NonNull final Optional<String> workingDir, @NonNull final Optional<String> processName,
          final @NonNull Optional<? extends OutputStream> stdoutOutputStream,
          final @NonNull Optional<? extends OutputStream> stderrOutputStream,
          @NonNull final Optional<? extends IProcessTerminator> terminator,
          @NonNull final Optional<RemoteServer> remoteServerConfig)
          throws InterruptedException, TimeoutException, ExecutionException {
    Future<Process> parseFuture = runBackgroundProcAndReturnProcessStructure(cmd, envp, stdin, workingDir, processName,
            stdoutOutputStream, stderrOutputStream, terminator, remoteServerConfig);
    try {
      // The timeout here covers only starting the process and writing stdin, not its whole run.
      return parseFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } finally {

      // If runner Thread did not finish yet
      if (!parseFuture.isDone()) {
        parseFuture.cancel(true);
      }
    }
  }

  /**
   * Build command string 'CMD PARM1 PARM2 ...' to display in logs.
   *
   * @param cmd array of command parts
   * @return String representation of command to run
   */
  private static String buildCmdString(String[] cmd) {
    final StringBuilder cmdStrBuilder = new StringBuilder();
    cmdStrBuilder.append("'");
    for (String cmdPart : cmd) {
      cmdStrBuilder.append(cmdPart).append(' ');
    }
    // Drops the trailing space after the last part, e.g. {"ls", "-l"} gives 'ls -l'.
    cmdStrBuilder.deleteCharAt(cmdStrBuilder.length() - 1);
    cmdStrBuilder.append("'");
    return cmdStrBuilder.toString();
  }

  private static void destroyProcess(Process proc, Optional<? extends IProcessTerminator> terminator) {
    if (terminator.isPresent()) {
      try {
        terminator.get().terminateProcess(proc);
      } catch (Exception e) {
        // Checked failures from the terminator are rethrown unchecked, so they also escape a
        // shutdown hook.
        throw new RuntimeException(e);
      }
    } else {
      proc.destroy();
    }

    // Retry until the process reports an exit value
    AssertUtils.tryTillSuccess(IllegalThreadStateException.class, 5, TimeUnit.SECONDS.toMillis(2), new Runnable() {
      @Override
      public void run() {
        proc.exitValue();
      }
    });

    // Final check after the retries. A process still running here turns into a RuntimeException,
    // not a silent return.
    try {
      proc.exitValue();
    } catch (Exception e) {
      throw new RuntimeException("Process is still running after calling destroy.");
    }
  }

  public static class ProcBuilder {

    private String[] cmd;
    private String[] cmdParameters;
    private String[] envp;
    private byte[] stdin;
    private String workingDir;
    private String processName;
    private OutputStream stdoutOutputStream;
    private OutputStream stderrOutputStream;
    private IProcessTerminator terminator;
    private RemoteServer remoteServerConfig;

    /**
     * Both streams go to this class's logger with "[stdout] " and "[stderr] " prefixes. This
     * replaces any streams set earlier, and a later setStdoutOutputStream or setStderrOutputStream
     * overrides it.
     */
    public ProcBuilder logOutputStreams(LogLevel level) {
      setStdoutOutputStream(new LogOutputStream(log, level, "[stdout] "));
      setStderrOutputStream(new LogOutputStream(log, level, "[stderr] "));
      return this;
    }

    public ProcRunner build() {
      // A null cmd fails here, at build time, rather than later when the process starts.
      String[] cmdWithParameters = null;
      if (cmd == null) {
        throw new RuntimeException("cmd is null - did you forget to set it?");
      }
      if (cmdParameters != null) {
        cmdWithParameters = (String[]) ArrayUtils.addAll(cmd, cmdParameters);
      } else {
        // The array is copied, so changing the caller's array after build() does not change the
        // command. addAll above also returns a new array.
        cmdWithParameters = (String[]) ArrayUtils.clone(cmd);
      }
      // Unset builder fields become Optional.absent(). Nothing further down needs null checks for
      // these settings.
      return new ProcRunner(cmdWithParameters, Optional.fromNullable(envp), Optional.fromNullable(stdin),
              Optional.fromNullable(workingDir), Optional.fromNullable(processName),
              Optional.fromNullable(stdoutOutputStream), Optional.fromNullable(stderrOutputStream),
              Optional.fromNullable(terminator), Optional.fromNullable(remoteServerConfig));
    }

    public ProcBuilder setCmd(String[] cmd) {
      this.cmd = cmd;
      return this;
    }

    public ProcBuilder setCmdParameters(String[] cmdParameters) {
      this.cmdParameters = cmdParameters;
      return this;
    }

    public ProcBuilder setEnvp(String[] envp) {
      this.envp = envp;
      return this;
    }

    public ProcBuilder setStdin(byte[] stdin) {
      this.stdin = stdin;
      return this;
    }

    public ProcBuilder setWorkingDir(String workingDir) {
      this.workingDir = workingDir;
      return this;
    }

    public ProcBuilder setProcessName(String processName) {
      this.processName = processName;
      return this;
    }

    public ProcBuilder setStdoutOutputStream(OutputStream stdoutOutputStream) {
      this.stdoutOutputStream = stdoutOutputStream;
      return this;
    }

    public ProcBuilder setStderrOutputStream(OutputStream stderrOutputStream) {
      this.stderrOutputStream = stderrOutputStream;
      return this;
    }

    public ProcBuilder setTerminator(IProcessTerminator terminator) {
      this.terminator = terminator;
      return this;
    }

    public ProcBuilder setRemoteServerConfig(RemoteServer remoteServerConfig) {
      this.remoteServerConfig = remoteServerConfig;
      return this;
    }

    private ProcBuilder() {
    }

    public String[] getCmd() {
      return cmd;
    }

    public String[] getEnvp() {
      return envp;
    }
  }

  public static class ProcRunner {

    @NonNull
    private String[] cmd;
    private Optional<String[]> envp;
    private Optional<byte[]> stdin;
    private Optional<String> workingDir;
    private Optional<String> processName;
    private Optional<OutputStream> stdoutOutputStream;
    private Optional<OutputStream> stderrOutputStream;
    private Optional<IProcessTerminator> terminator;
    private Optional<RemoteServer> remoteServerConfig;

    /**
     * Returns right away. The caller owns the Future and decides whether to wait, time out or
     * cancel it.
     */
    public Future<Output> runInBackground() {
      return runBackgroundProcAndReturnOutput(cmd, envp, stdin, workingDir, processName, stdoutOutputStream, stderrOutputStream, terminator, remoteServerConfig);
    }

    /**
     * Blocks up to timeoutInMillis for the process to exit. On timeout the process is destroyed
     * and TimeoutException is thrown.
     */
    public Output runAndReturnOutput(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {
      return runProcAndReturnOutput(timeoutInMillis, cmd, envp, stdin, workingDir, processName, stdoutOutputStream, stderrOutputStream, terminator, remoteServerConfig);
    }
    
    /**
     * The timeout bounds only process start. The returned process may still be running.
     */
    public Process runAndReturnProcessStructure(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {
      return runProcAndReturnProcessStructure(timeoutInMillis, cmd, envp, stdin, workingDir, processName, stdoutOutputStream, stderrOutputStream, terminator, remoteServerConfig);
    }

    ProcRunner(@NonNull String[] cmd, Optional<String[]> envp, Optional<byte[]> stdin,
            Optional<String> workingDir, Optional<String> processName,
            Optional<OutputStream> stdoutOutputStream, Optional<OutputStream> stderrOutputStream,
            Optional<IProcessTerminator> terminator, Optional<RemoteServer> remoteServerConfig) {
      if (cmd == null) {
        throw new NullPointerException("cmd");
      }
      this.cmd = cmd;
      this.envp = envp;
      this.stdin = stdin;
      this.workingDir = workingDir;
      this.processName = processName;
      this.stdoutOutputStream = stdoutOutputStream;
      this.stderrOutputStream = stderrOutputStream;
      this.terminator = terminator;
      this.remoteServerConfig = remoteServerConfig;
    }
  }
}
