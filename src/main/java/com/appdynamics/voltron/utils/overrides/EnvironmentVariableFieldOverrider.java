/*
 * Reads override values from process environment variables named in the field's
 * OverrideByEnvironmentVariable annotation, trying each name in order.
 */
package com.appdynamics.voltron.utils.overrides;

public class EnvironmentVariableFieldOverrider extends ByKeyFieldOverrider<OverrideByEnvironmentVariable> {

    public EnvironmentVariableFieldOverrider() {
        super(OverrideByEnvironmentVariable.class);
    }

    @Override
    protected String readOverrideVal(String key) {
        return System.getenv(key);
    }

    @Override
    protected String[] getKeysFromAnnotation(OverrideByEnvironmentVariable annotation) {
        return annotation.value();
    }
}
