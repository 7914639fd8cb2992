package com.appdynamics.voltron.utils.overrides;

import com.appdynamics.voltron.utils.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * An overrider that is run early in the chain.
 * 
 * It looks at the annotations on the field that are marked to define how to get data, and then
 * looks for an override.
 */
public abstract class ByKeyFieldOverrider<T extends Annotation> implements FieldOverrider {

    private final Class<T> annotationType;

    protected ByKeyFieldOverrider(Class<T> annotationType) {
        this.annotationType = annotationType;
    }

    @Override
    public final String getDataFor(Field field, Object originalValue, String prevOverride, Object target) {
        T annotation = field.getAnnotation(annotationType);
        if (annotation != null) {
            String key = getKeyFromAnnotation(annotation);
            // A blank key means a misconfigured annotation, so this fails loudly instead of
            // silently skipping the field.
            if (StringUtil.isBlank(key)) {
                throw new IllegalArgumentException("The " + annotationType.getSimpleName() + "value should not be blank. Found " + key);
            }

            final String overrideVal = readOverrideVal(key);
            // An unset or empty source cannot clear a value chosen earlier in the chain, so an
            // empty variable never wipes an override.
            if (StringUtil.isBlank(overrideVal)) {
                return prevOverride;
            }
            return overrideVal;
        }
        // No override, so return what we were given
        return prevOverride;
    }

    protected abstract String readOverrideVal(String key);

    protected abstract String getKeyFromAnnotation(T annotation);
}
