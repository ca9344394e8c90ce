// Stand-in for the node platform's management target: targets are registered by their
// @ManagementTarget name, and a command's result is columns, rows and a completion or failure.
package com.kabira.platform.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Target {
    private static final Map<String, Class<? extends Target>> registered = new ConcurrentHashMap<>();

    List<ColumnInfo> columns = new ArrayList<>();
    final List<String[]> rows = new ArrayList<>();
    String failure;
    boolean complete;

    public static void register(
        Class<? extends Target> target)
    {
        registered.put(target.getAnnotation(ManagementTarget.class).name(), target);
    }

    public static void unregister(
        String name)
    {
        registered.remove(name);
    }

    static Class<? extends Target> find(
        String name)
    {
        return registered.get(name);
    }

    protected void setColumns(
        List<ColumnInfo> columns)
    {
        this.columns = columns;
    }

    protected void addRow(
        String[] row)
    {
        rows.add(row);
    }

    /**
     * Fails the command; a later commandComplete leaves it failed, and each further failure adds
     * its message.
     */
    protected void commandFailed(
        String message)
    {
        failure = failure == null ? message : failure + "\n" + message;
    }

    protected void commandComplete()
    {
        complete = true;
    }
}
