/*
 * Applies externally supplied values to an object's fields by reflection. For each field declared
 * directly on the target's class, it reads the current value and runs it through the injected
 * field overriders in the collection's iteration order, each one receiving the previous result. If
 * the chain ends with a non-blank string, that string is parsed into the field's type and written
 * back into the field.
 */
package com.appdynamics.voltron.utils.overrides;

import com.appdynamics.voltron.utils.StringUtil;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.Collection;

public class DefaultOverrider implements Overrider {

    private Collection<FieldOverrider> fieldOverriders;

    @Inject
    public DefaultOverrider(Collection<FieldOverrider> fieldOverriders) {
        this.fieldOverriders = fieldOverriders;
    }

    @Override
    public void override(Object target) {
        Field[] fields = target.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Allow setting private/protected fields
            field.setAccessible(true);

            final Object originalValue;
            try {
                originalValue = field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot get field " + field + " for overriding.", e);
            }

            // Starts as null so the first overrider sees no earlier override; each return becomes
            // the next call's prevOverride, so a later overrider can keep or replace it, e.g.
            // property gives "5", env var unset keeps "5".
            String newValueStr = null;
            for (FieldOverrider fieldOverrider : fieldOverriders) {
                newValueStr = fieldOverrider.getDataFor(field, originalValue, newValueStr, target);
            }
            // A null or empty result leaves the field unchanged, so an override can never set a
            // field to the empty string.
            if (!StringUtil.isBlank(newValueStr)) {
                Object newValue = deserialize(field.getType(), newValueStr);
                if (newValue != null) {
                    try {
                        field.set(target, newValue);
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException("Could not set field " + field + " for overriding.", e);
                    }
                }
            }
        }
    }

    /**
     * Primitive and wrapper types share one parser, so an int field given "42" gets an Integer
     * that field.set unboxes; bad numbers throw NumberFormatException, booleans become false
     * unless "true" in any case, and other types such as char throw.
     */
    static Object deserialize(Class<?> klass, String newValueStr) {
        if (klass.equals(String.class)) {
            return newValueStr;
        } else if (klass.equals(long.class) || klass.equals(Long.class)) {
            return Long.valueOf(newValueStr);
        } else if (klass.equals(int.class) || klass.equals(Integer.class)) {
            return Integer.valueOf(newValueStr);
        } else if (klass.equals(short.class) || klass.equals(Short.class)) {
            return Short.valueOf(newValueStr);
        } else if (klass.equals(byte.class) || klass.equals(Byte.class)) {
            return Byte.valueOf(newValueStr);
        } else if (klass.equals(boolean.class) || klass.equals(Boolean.class)) {
            return Boolean.valueOf(newValueStr);
        } else if (klass.equals(float.class) || klass.equals(Float.class)) {
            return Float.valueOf(newValueStr);
        } else if (klass.equals(double.class) || klass.equals(Double.class)) {
            return Double.valueOf(newValueStr);
        } else {
            throw new IllegalArgumentException("Cannot deserialize overrides for fields of type " + klass);
        }
    }
}
