/*
 * Reads override values from JVM system properties named in the field's OverrideBySystemProperty
 * annotation, trying each name in order.
 */
package com.appdynamics.voltron.utils.overrides;

public class SystemPropertyFieldOverrider extends ByKeyFieldOverrider<OverrideBySystemProperty> {

    public SystemPropertyFieldOverrider() {
        super(OverrideBySystemProperty.class);
    }

    @Override
    protected String readOverrideVal(String key) {
        return System.getProperty(key);
    }

    @Override
    protected String[] getKeysFromAnnotation(OverrideBySystemProperty annotation) {
        return annotation.value();
    }
}
