package com.appdynamics.voltron.extensions;

/**
 * Thrown to indicate a problem in loading a module.
 */
public class ModuleLoadingException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; cause keeps the underlying failure.
     */
    public ModuleLoadingException(String message, Exception cause) {
        super(message, cause);
    }
}
