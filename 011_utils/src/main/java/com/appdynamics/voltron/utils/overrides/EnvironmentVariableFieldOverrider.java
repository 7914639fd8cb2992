package com.appdynamics.voltron.utils.overrides;

/**
 * An overrider that is run early in the chain.
 * 
 * It looks at the {@link OverrideByEnvironmentVariable} annotation on the field, and hooks that up to
 * get the real environment variable value.
 */
public class EnvironmentVariableFieldOverrider extends ByKeyFieldOverrider<OverrideByEnvironmentVariable> {
    
    /**
     * Unset variables come back from System.getenv as null and fall through to the previous
     * override.
     */
    public EnvironmentVariableFieldOverrider() {
        super(OverrideByEnvironmentVariable.class);
    }

    @Override
    protected String readOverrideVal(String key) {
        // Environment variables are fixed for the life of the process.
        return System.getenv(key);
    }

    @Override
    protected String getKeyFromAnnotation(OverrideByEnvironmentVariable annotation) {
        return annotation.value();
    }
}
