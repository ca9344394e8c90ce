// Stand-in for the application's container, which can't be had from any registry: named
// containers, each with input streams and their field names, served at SERVER_URI + "/" + name.
// A tuple sent to an input stream is printed as one line naming the container, the stream and
// the values.
package com.streambase.sb;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public final class Container {
    public static final String SERVER_URI = "sb://localhost:10000";

    private static final Map<String, Container> served = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, List<String>> inputStreams = new ConcurrentHashMap<>();

    private Container(
        String name)
    {
        this.name = name;
    }

    /**
     * Adds the input stream with these fields to the container, serving it if it isn't yet.
     */
    public static void addInputStream(
        String container,
        String stream,
        List<String> fields)
    {
        served.computeIfAbsent(container, Container::new).inputStreams.put(stream, fields);
    }

    /**
     * The container of that name, or null when none is served.
     */
    public static Container find(
        String name)
    {
        return served.get(name);
    }

    /**
     * The container served at the URI; throws when none is.
     */
    public static Container connect(
        String uri)
    {
        Container container = uri.startsWith(SERVER_URI + "/")
            ? served.get(uri.substring(SERVER_URI.length() + 1)) : null;
        if (container == null) {
            throw new IllegalStateException("No container is served at " + uri);
        }
        return container;
    }

    /**
     * The fields of the input stream, or null when the container has no such input stream.
     */
    public List<String> fields(
        String stream)
    {
        return inputStreams.get(stream);
    }

    /**
     * Sends a tuple, the values by field name, to the input stream.
     */
    public void send(
        String stream,
        Map<String, String> values)
    {
        StringJoiner line = new StringJoiner(", ", name + "." + stream + ": ", "");
        for (String field : inputStreams.get(stream)) {
            line.add(field + "=" + values.get(field));
        }
        System.out.println(line);
    }
}
