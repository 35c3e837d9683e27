/* Stand-in for com.google.firebase.database.DataSnapshot: the value at a path of the in-memory tree when an event was sent. */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** Rebuilds an object as Firebase does: its no-argument constructor, then a setter or public field for each key. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            return (T) convert(value, valueType);
        } catch (ReflectiveOperationException e) {
            // Firebase throws DatabaseException instead.
            throw new IllegalArgumentException("Cannot build " + valueType.getName() + " from " + value, e);
        }
    }

    private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            switch (type.getSimpleName()) {
                case "int": case "Integer": return number.intValue();
                case "long": case "Long": return number.longValue();
                case "double": case "Double": return number.doubleValue();
                case "float": case "Float": return number.floatValue();
            }
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        // Firebase also turns strings into enums and converts list and map elements to the field's
        // generic type; here those fail or pass through as is.
        if (!(value instanceof Map)) {
            throw new ClassCastException(value.getClass().getName() + " is not a " + type.getName());
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            String name = (String) e.getKey();
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method method = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    method = m;
                }
            }
            if (method != null) {
                method.invoke(object, convert(e.getValue(), method.getParameterTypes()[0]));
            } else {
                try {
                    type.getField(name).set(object, convert(e.getValue(), type.getField(name).getType()));
                } catch (NoSuchFieldException ignored) {
                    // Firebase, too, leaves out a key that the class has no setter or field for.
                }
            }
        }
        return object;
    }
}
