/*
 * Lets code hold a logging level as a value and log at it without branching, since each constant
 * binds both methods to the single SLF4J call for its level.
 */
package com.appdynamics.voltron.test.utils;

import org.slf4j.Logger;

/**
 * A logging level chosen at run time, writing to and asking the matching method of a Logger.
 */
public enum LogLevel {
    TRACE {
        @Override public void write(Logger logger, String msg) { logger.trace(msg); }
        @Override public boolean isEnabled(Logger logger) { return logger.isTraceEnabled(); }
    },
    DEBUG {
        @Override public void write(Logger logger, String msg) { logger.debug(msg); }
        @Override public boolean isEnabled(Logger logger) { return logger.isDebugEnabled(); }
    },
    INFO {
        @Override public void write(Logger logger, String msg) { logger.info(msg); }
        @Override public boolean isEnabled(Logger logger) { return logger.isInfoEnabled(); }
    },
    WARN {
        @Override public void write(Logger logger, String msg) { logger.warn(msg); }
        @Override public boolean isEnabled(Logger logger) { return logger.isWarnEnabled(); }
    },
    ERROR {
        @Override public void write(Logger logger, String msg) { logger.error(msg); }
        @Override public boolean isEnabled(Logger logger) { return logger.isErrorEnabled(); }
    };

    /**
     * Passes one plain string with no arguments, so no {} placeholder in it is filled.
     */
    public abstract void write(Logger logger, String msg);

    /**
     * Callers can test this before building a costly message, because write only takes a finished
     * string.
     */
    public abstract boolean isEnabled(Logger logger);
}
