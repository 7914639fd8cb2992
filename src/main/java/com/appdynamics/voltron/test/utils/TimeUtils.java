/*
 * Static time helpers: the current time, whole-minute timestamps, and a sleep that lasts at least
 * the requested time.
 */
package com.appdynamics.voltron.test.utils;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

  public static long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static long getMinuteMillis(int minuteOffset) {
    // Floors to the minute: at 90,500 ms this gives 60,000, and an offset of -1 then returns 0.
    long nowFloored = TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(getCurrentTimeMillis()));
    return nowFloored + TimeUnit.MINUTES.toMillis(minuteOffset);
  }

  public static void sleep(long milliseconds) {
    long end = getCurrentTimeMillis() + milliseconds;
    // Works out the remaining time after each wake-up, so an early return keeps sleeping; a zero
    // or negative request returns at once.
    for (long left = milliseconds; left > 0; left = end - getCurrentTimeMillis()) {
      try {
        Thread.sleep(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt(); // restore the interrupt flag cleared by Thread.sleep
        throw new RuntimeException(e);
      }
    }
  }

  // utility class, not instantiable
  private TimeUtils() {

  }
}
