// Stand-in for the node platform's managed objects, which can't be had from any registry: the
// objects live in this process's memory, one extent a class.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ManagedObject {
    private static final Map<Class<?>, List<Object>> extents = new ConcurrentHashMap<>();

    private ManagedObject()
    {
    }

    /**
     * The live objects of the class, as a snapshot, so that a caller may delete while it iterates.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> extent(
        Class<T> type)
    {
        return (List<T>) new ArrayList<>(extents.getOrDefault(type, List.of()));
    }

    public static void delete(
        Object object)
    {
        extents.getOrDefault(object.getClass(), new ArrayList<>()).remove(object);
    }

    static void add(
        Object object)
    {
        extents.computeIfAbsent(object.getClass(), type -> new CopyOnWriteArrayList<>()).add(object);
    }
}
