/*
 * Resolves a field's override from the first non-blank value found under the keys listed in the
 * field's annotation. Subclasses supply the annotation type, the key extraction and the value
 * lookup. getDataFor checks that the keys are present and non-blank, queries readOverrideVal for
 * each key in order, and otherwise passes prevOverride through unchanged.
 */
package com.appdynamics.voltron.utils.overrides;

import com.appdynamics.voltron.utils.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public abstract class ByKeyFieldOverrider<T extends Annotation> implements FieldOverrider {
    private final Class<T> annotationType;

    protected ByKeyFieldOverrider(Class<T> annotationType) {
        this.annotationType = annotationType;
    }

    @Override
    public final String getDataFor(Field field, Object originalValue, String prevOverride, Object target) {
        T annotation = field.getAnnotation(annotationType);
        if (annotation != null) {
            String[] keys = getKeysFromAnnotation(annotation);
            if (keys == null || keys.length == 0) {
                throw new IllegalArgumentException(
                        "The " + annotationType.getSimpleName() + "value should not be blank. Found " + keys);
            }

            for (String key : keys) {
                if (StringUtil.isBlank(key)) {
                    throw new IllegalArgumentException(
                            "The " + annotationType.getSimpleName() + "value should not be blank. Found " +
                                    key);
                }

                // Keys are tried in array order and the first hit ignores any earlier override.
                // For example, keys {A, B} with A unset and B set to "5" yield "5".
                String overrideVal = readOverrideVal(key);
                if (!StringUtil.isBlank(overrideVal)) {
                    return overrideVal;
                }
            }
        }
        // If the field lacks the annotation, or every key reads blank, the value from earlier
        // overriders in the chain is kept.
        return prevOverride;
    }

    protected abstract String readOverrideVal(String key);
    protected abstract String[] getKeysFromAnnotation(T annotation);
}
