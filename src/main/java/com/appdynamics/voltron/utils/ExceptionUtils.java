package com.appdynamics.voltron.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    /**
     * @return the full stack trace of the throwable, causes included, as printed by printStackTrace
     */
    public static String toString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private ExceptionUtils() {
    }
}
