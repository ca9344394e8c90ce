// Stand-in for the node platform's key query: a unique-key lookup on field values in the
// extents that ManagedObject keeps.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Objects;

public final class KeyQuery<T> {
    private final Class<T> type;
    private final String[] keyFields;
    private KeyFieldValueList values;

    KeyQuery(
        Class<T> type,
        String keyName)
    {
        Key key = type.getAnnotation(Key.class);
        if (key == null || !key.name().equals(keyName)) {
            throw new IllegalArgumentException("No key " + keyName + " on " + type.getName());
        }
        this.type = type;
        this.keyFields = key.fields();
    }

    public void defineQuery(
        KeyFieldValueList values)
    {
        this.values = values;
    }

    /**
     * The object whose key fields hold the query's values, or null when none does.
     */
    public T getSingleResult(
        LockMode lockMode)
    {
        for (T object : ManagedObject.extent(type)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    /**
     * The object whose key fields hold the query's values, created through the constructor whose
     * parameters carry @KeyField when none does. Its callers hand no additional values, and the
     * stand-in sets none.
     */
    public T getOrCreateSingleResult(
        LockMode lockMode,
        KeyFieldValueList additionalValues)
    {
        synchronized (type) {
            T object = getSingleResult(lockMode);
            if (object != null) {
                return object;
            }
            try {
                for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                    java.lang.reflect.Parameter[] parameters = constructor.getParameters();
                    if (parameters.length == 0 || !parameters[0].isAnnotationPresent(KeyField.class)) {
                        continue;
                    }
                    Object[] arguments = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; ++i) {
                        arguments[i] = values.get(parameters[i].getAnnotation(KeyField.class).fieldName());
                    }
                    constructor.setAccessible(true);
                    object = type.cast(constructor.newInstance(arguments));
                    ManagedObject.add(object);
                    return object;
                }
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No @KeyField constructor in " + type.getName());
        }
    }

    private boolean matches(
        T object)
    {
        try {
            for (String fieldName : keyFields) {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                if (!Objects.equals(field.get(object), values.get(fieldName))) {
                    return false;
                }
            }
            return true;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
