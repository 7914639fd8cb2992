/*
 * Blank means null or length zero; whitespace-only strings are not blank.
 */
package com.appdynamics.voltron.utils;

public final class StringUtil {

    public static boolean isBlank(String value) {
        return (value == null || value.length() == 0);
    }
    
    private StringUtil() {}
}
