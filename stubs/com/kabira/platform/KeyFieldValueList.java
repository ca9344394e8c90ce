// Stand-in for the node platform's key values: the value of each key field a query looks for.
package com.kabira.platform;

import java.util.HashMap;
import java.util.Map;

public final class KeyFieldValueList {
    private final Map<String, Object> values = new HashMap<>();

    public void add(
        String fieldName,
        Object value)
    {
        values.put(fieldName, value);
    }

    Object get(
        String fieldName)
    {
        return values.get(fieldName);
    }
}
