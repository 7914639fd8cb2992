/*
 * Applies string overrides to an object's declared fields through reflection. For each field it
 * reads the current value and recursively overrides a nested object marked @FollowObject. It then
 * passes a running override string through every FieldOverrider in collection order, each one
 * receiving the previous one's result. A non-blank final string is converted to the field's type
 * by deserialize and written back.
 */
package com.appdynamics.voltron.utils.overrides;

import com.appdynamics.voltron.utils.StringUtil;
import com.appdynamics.voltron.utils.annotations.FollowObject;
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
        // Only fields declared on the runtime class are visited, static ones included; inherited
        // fields are not.
        Field[] fields = target.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Lets private fields be read and written.
            field.setAccessible(true);
            Object originalValue;
            try {
                originalValue = field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot get field " + field + " for overriding.", e);
            }

            // A nested object is overridden before this field's own override, using the value read
            // above.
            followObjectIfNeeded(field, originalValue);

            // Starts null, so the first overrider sees no previous override; each later one may
            // keep or replace the value, so the last one in the chain decides.
            String newValueStr = null;
            for (FieldOverrider fieldOverrider : fieldOverriders) {
                newValueStr = fieldOverrider.getDataFor(field, originalValue, newValueStr, target);
            }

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

    private void followObjectIfNeeded(Field field, Object originalValue) {
        FollowObject annotation = field.getAnnotation(FollowObject.class);
        if (annotation != null && originalValue != null) {
            override(originalValue);
        }
    }

    /**
     * Primitives and their wrappers share one parser. For example, an int field with "42" gets
     * Integer 42, which Field.set unboxes. A malformed number throws NumberFormatException, and
     * Boolean.valueOf gives false for anything but "true" in any case.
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
            // Reached only when a non-blank override exists for a field of another type, and it
            // aborts the whole override call.
            throw new IllegalArgumentException(
                    "Cannot deserialize overrides for fields of type " + klass);
        }
    }
}
