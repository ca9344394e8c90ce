// Stand-in for the node platform, which can't be had from any registry: it does the node's part
// for the playback plug-in and no more. It fills the application's container from the application
// file named on its command line, one input stream a line as "CONTAINER STREAM FIELD...", calls
// PlaybackNotifier at start-up, runs the operator's commands read from standard input, one a line
// as "COMMAND TARGET name=value ...", and calls PlaybackNotifier at shutdown, at the input's end.
package com.kabira.platform.management;

import com.kabira.platform.component.Notifier;
import com.streambase.sb.Container;
import com.tibco.ep.sb.administration.playback.PlaybackNotifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public final class Node {
    static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";

    private static final Notifier notifier = new PlaybackNotifier();

    private Node()
    {
    }

    public static void main(
        String[] args)
        throws IOException
    {
        start(Paths.get(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                System.out.print(run(line));
            }
        }
        stop();
    }

    /**
     * Fills the application's container from the application file, names the engine, unless the
     * system property names it, and starts the plug-in.
     */
    public static void start(
        Path applicationFile)
        throws IOException
    {
        for (String line : Files.readAllLines(applicationFile)) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1) {
                Container.addInputStream(words[0], words[1], Arrays.asList(words).subList(2, words.length));
            }
        }
        System.setProperty(ENGINE_NAME_PROPERTY, System.getProperty(ENGINE_NAME_PROPERTY, "engine"));
        notifier.preConfigurationInitialize();
    }

    public static void stop()
    {
        notifier.postConfigurationTerminate();
    }

    /**
     * Runs one command on a new instance of its target and gives what the operator sees: the
     * columns and rows, then whether it completed or failed.
     */
    public static String run(
        String line)
    {
        String[] words = line.trim().split("\\s+");
        Class<? extends Target> type = words.length > 1 ? Target.find(words[1]) : null;
        if (type == null) {
            return "Unknown target " + (words.length > 1 ? words[1] : "") + "\n";
        }
        Method command = null;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(words[0]) && method.isAnnotationPresent(Command.class)) {
                command = method;
            }
        }
        if (command == null) {
            return "Unknown command " + words[0] + " on target " + words[1] + "\n";
        }

        Map<String, String> given = new HashMap<>();
        for (int i = 2; i < words.length; ++i) {
            String[] pair = words[i].split("=", 2);
            given.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        java.lang.reflect.Parameter[] parameters = command.getParameters();
        Object[] arguments = new Object[parameters.length];
        try {
            for (int i = 0; i < parameters.length; ++i) {
                Parameter parameter = parameters[i].getAnnotation(Parameter.class);
                String text = given.remove(parameter.name());
                if (text == null && parameter.defaultValue().length > 0) {
                    text = parameter.defaultValue()[0].value();
                }
                if (text == null && parameter.required()) {
                    return failed("Parameter " + parameter.name() + " is required");
                }
                arguments[i] = text == null ? null : value(parameters[i].getType(), text);
            }
            if (!given.isEmpty()) {
                return failed("Unknown parameters " + given.keySet());
            }
            Target target = type.getDeclaredConstructor().newInstance();
            command.invoke(target, arguments);
            return result(target);
        }
        catch (InvocationTargetException e) {
            return failed(Objects.toString(e.getCause().getMessage(), e.getCause().toString()));
        }
        catch (IOException | ReflectiveOperationException | RuntimeException e) {
            return failed(e.toString());
        }
    }

    // The parameter's value from its text; for an InputStream, the content of the file named.
    private static Object value(
        Class<?> type,
        String text)
        throws IOException
    {
        if (type == InputStream.class) {
            return new ByteArrayInputStream(Files.readAllBytes(Paths.get(text)));
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private static String result(
        Target target)
    {
        StringBuilder out = new StringBuilder();
        if (!target.columns.isEmpty()) {
            StringJoiner header = new StringJoiner("\t", "", "\n");
            for (ColumnInfo column : target.columns) {
                header.add(column.name);
            }
            out.append(header);
        }
        for (String[] row : target.rows) {
            out.append(String.join("\t", row)).append('\n');
        }
        if (target.failure != null) {
            return out + failed(target.failure);
        }
        return out.append(target.complete ? "Command complete\n" : "Command did not complete\n").toString();
    }

    private static String failed(
        String message)
    {
        return "Command failed: " + message + "\n";
    }
}
