package com.appdynamics.voltron.utils.overrides;

/**
 * An overrider that is run early in the chain.
 * 
 * It looks at the {@link OverrideBySystemProperty} annotation on the field, and hooks that up to
 * get the real system property value.
 */
public class SystemPropertyFieldOverrider extends ByKeyFieldOverrider<OverrideBySystemProperty> {
    
    public SystemPropertyFieldOverrider() {
        super(OverrideBySystemProperty.class);
    }

    @Override
    protected String readOverrideVal(String key) {
        // Properties can change at runtime, and each override call reads the current value; an
        // unset property returns null.
        return System.getProperty(key);
    }

    @Override
    protected String getKeyFromAnnotation(OverrideBySystemProperty annotation) {
        return annotation.value();
    }
}
