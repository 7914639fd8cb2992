/*
 * Kills a Windows process together with its child processes. It checks that it is running on
 * Windows and that the Process object is one of the two JDK classes it expects. It then reads that
 * object's private handle field by reflection, asks Kernel32 for the process id behind the handle,
 * and runs taskkill with /F and /T on that id.
 */
package com.appdynamics.voltron.test.utils;

import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows specific process tree termination
 */
public class WindowsProcessTreeTerminator implements IProcessTerminator {
  private static final Logger log = LoggerFactory.getLogger(WindowsProcessTreeTerminator.class);

  @Override
  public void terminateProcess(Process process) throws InterruptedException, ExecutionException, TimeoutException {
    String procClassName = process.getClass().getName();
    if (SystemUtils.IS_OS_WINDOWS) {
      if (!(procClassName.equalsIgnoreCase("java.lang.Win32Process") ||
          procClassName.equalsIgnoreCase("java.lang.ProcessImpl"))) {
        throw new RuntimeException("Unexpected Process class implementation " + procClassName);
      }
    } else {
      throw new RuntimeException("Not supported - " + SystemUtils.OS_NAME);
    }

    // get the underlying Windows HANDLE using reflection
    long handle;
    try {
      // The handle is a private long field of the JDK class, so setAccessible is needed before
      // reading it; a missing field or denied access is rethrown as RuntimeException.
      Field f = process.getClass().getDeclaredField("handle");
      f.setAccessible(true);
      handle = f.getLong(process);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }

    // get the processId
    Kernel32 kernel = Kernel32.INSTANCE;
    // GetProcessId takes a HANDLE object, so the raw long read above is first wrapped as a
    // constant pointer.
    WinNT.HANDLE winHandle = new WinNT.HANDLE();
    winHandle.setPointer(Pointer.createConstant(handle));
    int pid = kernel.GetProcessId(winHandle);
    log.debug("Killing process tree" + pid);

    //kill the process subtree using taskkill
    ProcUtils.builder()
        .setCmd(new String[]{"taskkill", "/F", "/T", "/PID", Long.toString(pid)}).build()
        .runAndReturnOutput(TimeUnit.SECONDS.toMillis(30));
  }

}
