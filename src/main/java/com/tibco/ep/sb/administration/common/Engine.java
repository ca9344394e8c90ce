package com.tibco.ep.sb.administration.common;

import com.streambase.sb.Container;
import com.streambase.sb.EntityType;

import java.util.List;
import java.util.Objects;

/**
 * An engine of this node. This node runs one engine, this process, named by the system property
 * com.kabira.platform.engine.name; its containers are those that the application's container
 * serves.
 */
public class Engine {

    static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";

    // The URI that the engine serves its containers at; a container's URI is this, "/" and its
    // name, the form that Playback.getContainerName() takes apart.
    static final String SERVER_URI_PROPERTY = "com.tibco.ep.sb.administration.serveruri";

    // start's deprecated connecttime is not handed on, so a playback waits for its container as
    // long as that parameter's documented default, in seconds.
    private static final long CONNECT_TIME = 10;

    public final String name;

    private Engine(
        String name)
    {
        this.name = name;
    }

    /**
     * Every engine for "", else the one named engineName, if there is one.
     */
    public static List<Engine> findEngines(
        String engineName)
    {
        Engine engine = new Engine(System.getProperty(ENGINE_NAME_PROPERTY));
        return engineName.isEmpty() || engineName.equals(engine.name) ? List.of(engine) : List.of();
    }

    /**
     * The targets of the given type named path on the engine named engineName.
     */
    public static Result[] findTargets(
        String engineName,
        String path,
        EntityType type)
    {
        if (type == EntityType.CONTAINER
                && Objects.equals(engineName, System.getProperty(ENGINE_NAME_PROPERTY))
                && Container.find(path) != null) {
            return new Result[] { new Result(path) };
        }
        return new Result[0];
    }

    /**
     * A playback owned by this engine of the staged simulation and CSV files into the container
     * named containerName; an empty csvFilePath means no CSV. The target is the one whose command
     * asks for it.
     */
    public Playback createPlayback(
        String containerName,
        String simulationFilePath,
        String csvFilePath,
        long maxTime,
        long maxTuples,
        double multiplier,
        boolean asFastAsPossible,
        int tupleBufferSize,
        boolean prefillTupleBuffer,
        BaseTarget target)
    {
        String uri = System.getProperty(SERVER_URI_PROPERTY, Container.SERVER_URI) + "/" + containerName;
        return Playback.create(name, uri, simulationFilePath,
            csvFilePath.isEmpty() ? null : csvFilePath, maxTime, maxTuples, multiplier,
            asFastAsPossible, tupleBufferSize, prefillTupleBuffer, CONNECT_TIME);
    }
}
