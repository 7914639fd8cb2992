/*
 * A fixed set of operating-system constants, plus a NON_SUPPORTED value.
 */
package com.appdynamics.voltron.utils;

public enum PlatformOperatingSystem {
    WINDOWS,
    AIX,
    HP_UX,
    LINUX,
    MAC_OSX,
    SOLARIS,
    CYGWIN,
    NON_SUPPORTED
}
