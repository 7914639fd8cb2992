/*
 * Supplies the current wall-clock time in milliseconds through an instance method.
 */
package com.appdynamics.voltron.utils;

public class TimeSupplier {
    public long get() {
        return System.currentTimeMillis();
    }
}
