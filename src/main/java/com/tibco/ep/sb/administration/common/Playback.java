/*
 * Creates, starts and controls feed-simulation playbacks held as managed objects, each found by a
 * unique identifier taken from a counter in this JVM. The create methods record the settings, and
 * the stream variant also stages the simulation and CSV contents as temporary files in the working
 * directory. playback() registers a feed-simulation runner MBean named after the identifier on the
 * platform MBean server, configures it through JMX invocations and starts it. pause, resume, stop,
 * getStatus and the tuple-rate methods reach that same MBean through the objectName field that
 * playback() sets. stop() also deletes the staged files, and get and getByEngine find playbacks by
 * identifier or by owning engine name.
 */
package com.tibco.ep.sb.administration.common;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.streambase.sb.feedsim.runner.FeedSimCmdLineRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing the information about a scheduled playback.
 */
@Key(
    name = "ById",
    fields = "identifier",
    unique = true)
@Managed
public final class Playback {
    private final static Logger LOGGER = LoggerFactory.getLogger(Playback.class);

    /**
     * Source of new identifiers. It is static, so counting starts at 0 each time the class is
     * loaded, and getAndIncrement hands distinct values to concurrent create calls.
     */
    private static final AtomicLong nextId = new AtomicLong(0);

    /**
     * The single JVM-wide MBean server where every playback registers its runner and which all
     * control methods query.
     */
    private final static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * JMX name of this playback's runner, set by playback(). Every later control method rebuilds
     * an ObjectName from it, so they need playback() to have run first.
     */
    private String objectName;

    // The engine that made this playback; getByEngine finds it by this name.
    private String engineName;

    /**
     * Value of the unique ById key. It is fixed at construction and also forms the MBean name.
     */
    private final long identifier;

    /**
     * Server URI the runner connects to. getContainerName derives its result from its last path
     * segment.
     */
    private String uri;
    /**
     * Path of the simulation file passed to the runner. stop() sets it to null after deleting the
     * file, so a second stop does not delete it again.
     */
    private String simulationFile;
    private String csvFile;
    /**
     * Optional run limits and tuning values. playback() skips each one that is null, leaving the
     * runner's own setting in place.
     */
    private Long maxTime;
    private Long maxTuples;
    private Double multiplier;
    private Boolean asFastAsPossible;
    private Integer tupleBufferSize;
    private Boolean prefillTupleBuffer;
    /**
     * Seconds to keep retrying the connection. playback() unboxes it into a retry count, so it
     * must be non-null by then.
     */
    private Long connectTime;
    /**
     * Set only when playback() is about to start the simulation.
     */
    private Date startTime;

    /**
     * Checked exception that carries only the message of the JMX failure it replaces. It is an
     * inner class, so it is created from a Playback instance.
     */
    public class PlaybackException
        extends TargetException
    {
        private static final long serialVersionUID = 3212997998299292077L;

        public PlaybackException(
            String message)
        {
            super(message);
        }
    }

    /**
     * Called by the managed-object runtime when a key query creates a Playback; the annotation
     * binds the argument to the identifier key field.
     */
    Playback(
        @KeyField(fieldName = "identifier") long identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Creates a playback of the engine named engineName on files that are already staged; stop()
     * deletes them. A null csvFile means no CSV.
     */
    static Playback create(
        String engineName,
        String uri,
        String simulationFile,
        String csvFile,
        Long maxTime,
        Long maxTuples,
        Double multiplier,
        Boolean asFastAsPossible,
        Integer tupleBufferSize,
        Boolean prefillTupleBuffer,
        Long connectTime)
    {
        // Looks the new identifier up through the unique ById key. The identifier was never handed
        // out before in this JVM, so the query normally creates the object through the key
        // constructor.
        KeyManager<Playback> keyManager = new KeyManager();
        KeyQuery<Playback> keyQuery = keyManager.createKeyQuery(Playback.class, "ById");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("identifier", nextId.getAndIncrement());
        keyQuery.defineQuery(keyFieldValueList);

        // NOLOCK takes no lock on the result. Every field below is written straight onto the
        // returned managed object.
        Playback playback = keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
        playback.engineName = engineName;
        playback.uri = uri;
        playback.simulationFile = simulationFile;
        playback.csvFile = csvFile;
        playback.maxTime = maxTime;
        playback.maxTuples = maxTuples;
        playback.multiplier = multiplier;
        playback.asFastAsPossible = asFastAsPossible;
        playback.tupleBufferSize = tupleBufferSize;
        playback.prefillTupleBuffer = prefillTupleBuffer;
        playback.connectTime = connectTime;
        return playback;
    }

    /**
     * Stages the uploaded contents as temporary files and returns the new playback. Its engineName
     * is null, so getByEngine(null) finds it. With a CSV stream, the simulation's first
     * DataSourceURI is pointed at the uploaded copy. Without one, every DataSourceURI in the
     * simulation must already resolve on this node, otherwise an IOException is thrown.
     */
    static Playback create(
        String uri,
        InputStream simulationFile,
        InputStream csvFile,
        Long maxTime,
        Long maxTuples,
        Double multiplier,
        Boolean asFastAsPossible,
        Integer tupleBufferSize,
        Boolean prefillTupleBuffer,
        Long connectTime)
        throws IOException
    {
        Playback playback = create(null, uri, null, null, maxTime, maxTuples, multiplier,
            asFastAsPossible, tupleBufferSize, prefillTupleBuffer, connectTime);

        // The current working directory as an absolute, normalized path. Both staged files are
        // created here, so stop() can delete them later by their stored paths.
        File nodeDirectory = new File(Paths.get(".").toAbsolutePath().normalize().toString());

        if(null != csvFile)
        {
            // Copies the CSV contents first, because the simulation text below has to embed this
            // file's path.
            Path tempFile = File.createTempFile("csv", ".csv", nodeDirectory).toPath();
            Files.copy(csvFile, tempFile, StandardCopyOption.REPLACE_EXISTING);
            playback.csvFile = tempFile.toString();

            Scanner s = new Scanner(simulationFile);

            try {
                // The pattern \A matches only at the start of input, so the whole stream becomes
                // one token. An empty stream has no token and gives "".
                s.useDelimiter("\\A");
                String sbfs = s.hasNext() ? s.next() : "";

                // Only the first DataSourceURI assignment is rewritten. Backslashes are doubled
                // because replaceFirst treats a backslash in the replacement as an escape; a path
                // such as C:\n\csv1.csv therefore comes out with single backslashes.
                sbfs = sbfs.replaceFirst("DataSourceURI\\s*=\\s*\"[^\"]*\"", "DataSourceURI=\"" + playback.csvFile.replace("\\", "\\\\") + "\"");

                tempFile = File.createTempFile("sbfs", ".sbfs", nodeDirectory).toPath();
                // createTempFile has already made an empty file, so APPEND writes the text at its
                // start.
                Files.write(tempFile, sbfs.getBytes(), StandardOpenOption.APPEND);
                playback.simulationFile = tempFile.toString();
            }
            finally {
                s.close();
            }
        }
        else {

            Scanner s = new Scanner(simulationFile);

            try {
                s.useDelimiter("\\A");
                String sbfs = s.hasNext() ? s.next() : "";

                Path tempFile = File.createTempFile("sbfs", ".sbfs", nodeDirectory).toPath();
                Files.write(tempFile, sbfs.getBytes(), StandardOpenOption.APPEND);
                playback.simulationFile = tempFile.toString();

                // Group 1 captures each quoted DataSourceURI value so that every data source named
                // in the simulation can be checked.
                Pattern p = Pattern.compile("DataSourceURI\\s*=\\s*\"([^\"]*)\"");
                Matcher m = p.matcher(sbfs);

                while(m.find())
                {
                    // JDBC sources are not files and are accepted as they are. Any other value
                    // passes if it names an existing file relative to the working directory or as
                    // an absolute path.
                    if(!m.group(1).startsWith("jdbc:") && !new File(m.group(1)).exists())
                    {
                        // Lets try a uri
                        try {
                            // The value is also tried as a file URI; for example,
                            // file:/data/ticks.csv passes only if that file exists.
                            if(!new File(URI.create(m.group(1))).exists())
                            {
                                // The managed object and the staged copy are deleted before
                                // throwing, so a failed create leaves no Playback reachable by its
                                // key and no file behind.
                                ManagedObject.delete(playback);
                                Files.delete(tempFile);
                                throw new IOException(String.format(ERROR_INVALID_FILE, m.group(1)));
                            }
                        }
                        catch (IllegalArgumentException e) {
                            ManagedObject.delete(playback);
                            Files.delete(tempFile);
                            throw new IOException(String.format(ERROR_INVALID_FILE, m.group(1)));
                        }
                    }
                }
            }
            finally {
                s.close();
            }
        }

        return playback;
    }

    public static Playback get(
        long identifier)
    {
        // Now, use a unique key to find the object
        KeyManager<Playback> keyManager = new KeyManager();
        KeyQuery<Playback> keyQuery = keyManager.createKeyQuery(Playback.class, "ById");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("identifier", identifier);
        keyQuery.defineQuery(keyFieldValueList);

        // Finds the playback through the unique ById key without taking a lock.
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    /**
     * The playbacks owned by the engine named engineName.
     */
    public static List<Playback> getByEngine(
        String engineName)
    {
        List<Playback> playbacks = new ArrayList<>();
        // Scans every Playback in the extent. Objects.equals lets a null engineName match the
        // playbacks made by the stream variant of create.
        for (Playback playback : ManagedObject.extent(Playback.class)) {
            if (Objects.equals(playback.engineName, engineName)) {
                playbacks.add(playback);
            }
        }
        return playbacks;
    }

    public long getIdentifier()
    {
        return identifier;
    }

    /**
     * Format arguments are the URI, the connect time in seconds, and the failure message.
     */
    static final String ERROR_CONNECTION_FAILED = "Unable to connect to server at uri '%s' after '%d' seconds - '%s'";

    /**
     * Format argument is the DataSourceURI value that did not resolve.
     */
    static final String ERROR_INVALID_FILE = "Datasource '%s' was not found on the server - use the csvfile parameter to upload";

    /**
     * Registers and configures this playback's runner, then starts it. The steps run in a fixed
     * order: initialize, connect, set the simulation file, apply the optional settings, validate,
     * and only then start.
     */
    public void playback()
        throws PlaybackException
    {
        LOGGER.debug("Starting playback identifier " + identifier);

        try {
            // The identifier makes the name unique among playbacks created in this JVM. A name
            // that is already registered fails with InstanceAlreadyExistsException.
            objectName = "StreamBase:type=Feed Simulations, name=" + identifier;
            mbs.registerMBean(new FeedSimCmdLineRunner(true), new ObjectName(objectName));

            // Now invoke the methods in the Feed simulator
            ObjectName objName = new ObjectName(objectName);
            String objSignature[] = new String[1];
            Object objParams[] = new Object[1];

            objSignature[0] = "java.lang.String";

            // Runs before any setter, so the values set below apply to the initialized simulation.
            mbs.invoke(objName, "InitSimulation", null, null);

            objParams[0] = uri;

            // Four attempts per second of connectTime, with 250 ms between them. For example, 5
            // gives 20 attempts and 19 sleeps, about 4.75 s of waiting. With 0, the first failure
            // throws at once, because the count drops to -1.
            int attempts = (int)(connectTime * 4);
            while(true)
            {
                try {
                    mbs.invoke(objName, "SetStreambaseURIString", objParams, objSignature);
                    break;
                }
                catch(RuntimeMBeanException e) {
                    // The connection failed - sleep for a fraction of a second and retry if still attempts left
                    if(--attempts <= 0)
                    {
                        throw new PlaybackException(String.format(ERROR_CONNECTION_FAILED, uri, connectTime, e.getMessage()));
                    }

                    // sleep but wake up if interrupted
                    try {Thread.sleep(250);} catch (InterruptedException e2) {}
                }
            }

            // The runner is given a file URI built from the staged path, not the bare path.
            objParams[0] = new File(simulationFile).toURI().toString();
            LOGGER.debug("Set SetSimulationURIString="+objParams[0]);

            mbs.invoke(objName, "SetSimulationURIString", objParams, objSignature);

            // Set the max time if one is specified
            if(null != maxTime)
            {
                // The server matches the operation by this type name, so each setter below names
                // its parameter's exact type: a wrapper class or a primitive name such as double,
                // int or boolean.
                objSignature[0] = "java.lang.Long";
                objParams[0] = maxTime;
                LOGGER.debug("Set SetMaxTime="+objParams[0]);

                mbs.invoke(objName, "SetMaxTime", objParams, objSignature);
            }

            // Set the max tuples if specified
            if(null != maxTuples)
            {
                objSignature[0] = "java.lang.Long";
                objParams[0] = maxTuples;
                LOGGER.debug("Set SetMaxTuples="+objParams[0]);

                mbs.invoke(objName, "SetMaxTuples", objParams, objSignature);
            }

            // Set the speedup factor, if specified
            if(null != multiplier)
            {
                objSignature[0] = "double";
                objParams[0] = multiplier;
                LOGGER.debug("Set SetSpeedupFactor="+objParams[0]);

                mbs.invoke(objName, "SetSpeedupFactor", objParams, objSignature);
            }

            // Set run as fast as possible
            if(null != asFastAsPossible && asFastAsPossible)
            {
                objSignature[0] = "java.lang.Boolean";
                objParams[0] = asFastAsPossible;
                LOGGER.debug("Set SetRunAsFastAsPossible="+objParams[0]);

                mbs.invoke(objName, "SetRunAsFastAsPossible", objParams, objSignature);
            }

            // Set the tuple buffer size
            if(null != tupleBufferSize)
            {
                objSignature[0] = "int";
                objParams[0] = tupleBufferSize;
                LOGGER.debug("Set SetParentTupleBufferSize="+objParams[0]);

                mbs.invoke(objName, "SetParentTupleBufferSize", objParams, objSignature);
            }

            // Set the prefill tuple buffer option
            if(null != prefillTupleBuffer)
            {
                objSignature[0] = "boolean";
                objParams[0] = prefillTupleBuffer;
                LOGGER.debug("Set SetParentFillTupleBuffer="+objParams[0]);

                mbs.invoke(objName, "SetParentFillTupleBuffer", objParams, objSignature);
            }

            // Validate the simulation has the correct fields in the streambase app
            String error = "";
            // Asks the runner to check the simulation against the connected application. Each
            // child status carries one finding.
            MultiStatus validationStatus = (MultiStatus) mbs.invoke(objName, "validateSimulationAgainstApplication", null, null);
            IStatus statusInfo[] = validationStatus.getChildren();

            // Messages of every severity are collected, so a warning stops the playback just as an
            // error does. Only the log level differs.
            for(int i = 0; i < statusInfo.length; ++i) {
                IStatus status = statusInfo[i];

                if(status.getSeverity() == IStatus.ERROR) {
                    error += status.getMessage() + " ";
                    LOGGER.error(status.getMessage());
                }
                else {
                    error += status.getMessage() + " ";
                    LOGGER.warn(status.getMessage());
                }
            }

            // Any collected message makes stop() halt the runner and delete the staged files
            // before the combined text is thrown.
            if(!error.isEmpty()) {
                stop();
                throw new PlaybackException(error);
            }

            // Recorded before StartSimulation, so getStartTime works only after validation has
            // passed.
            startTime = new Date();

            LOGGER.debug("StartSimulation");
            mbs.invoke(objName, "StartSimulation", null, null);
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (InstanceAlreadyExistsException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (NotCompliantMBeanException e) {
            throw new PlaybackException(e.getMessage());
        }

    }

    /**
     * Halts the runner, then deletes the staged files. If StopSimulation fails, the exception is
     * thrown before any file is deleted.
     */
    public void stop()
       throws PlaybackException
    {
        LOGGER.debug("Stopping playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        // Stop the simulation
        try {
            ObjectName objName = new ObjectName(objectName);
            mbs.invoke(objName, "StopSimulation", null, null);
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }

        // Both deletions share one try. If the simulation file cannot be deleted, the CSV file is
        // left as it is and the failure is swallowed.
        try {
            // Delete files that we uploaded
            if (null != simulationFile) {
                Files.delete(new File(simulationFile).toPath());
                simulationFile = null;
            }

            if (null != csvFile) {
                Files.delete(new File(csvFile).toPath());
                csvFile = null;
            }
        } catch (IOException ex) {
            // Failures to delete the uploaded files are ignored
        }
    }

    /**
     * Asks the runner to pause. Failures are wrapped like those in stop().
     */
    public void pause()
        throws PlaybackException
    {
        LOGGER.debug("Pausing playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        // Pause the simulation
        try {
            ObjectName objName = new ObjectName(objectName);
            mbs.invoke(objName, "PauseSimulation", null, null);
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    /**
     * Asks the runner to resume after pause(). Failures are wrapped like those in stop().
     */
    public void resume()
            throws PlaybackException
    {
        LOGGER.debug("Resume playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        // Resume the simulation
        try {
            ObjectName objName = new ObjectName(objectName);
            mbs.invoke(objName, "ResumeSimulation", null, null);
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    /**
     * Values returned by getStatus.
     */
    static final String STATUS_RUNNING = "Running";
    static final String STATUS_PAUSED = "Paused";
    static final String STATUS_STOPPED = "Stopped";

    public String getStatus()
            throws PlaybackException
    {
        LOGGER.debug("Display playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        try {
            ObjectName objName = new ObjectName(objectName);
            // Running is checked before paused, so the result is Paused only when the runner
            // reports it is not running. Both attributes are unboxed, so they must be non-null.
            Boolean isRunning = (Boolean)mbs.getAttribute(objName, "IsRunning");
            if(isRunning)
            {
                return STATUS_RUNNING;
            }

            Boolean isPaused = (Boolean)mbs.getAttribute(objName, "IsPaused");
            if(isPaused)
            {
                return STATUS_PAUSED;
            }

            return STATUS_STOPPED;
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (AttributeNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    public Long getTuplesProcessed()
            throws PlaybackException
    {
        LOGGER.debug("Get tuples processed playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        try {
            ObjectName objName = new ObjectName(objectName);
            // The result is cast to Long, so the operation must return a Long value or null.
            return (Long)mbs.invoke(objName, "GetTuplesProcessed", null, null);
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    public Double getTupleRate()
            throws PlaybackException
    {
        LOGGER.debug("Get tuple rate playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        try {
            ObjectName objName = new ObjectName(objectName);
            return (Double)mbs.invoke(objName, "GetTupleRate", null, null);
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    /**
     * Changes the rate of the running simulation through the SetTupleRate operation, which takes a
     * primitive double.
     */
    public void setTupleRate(
        Double tupleRate)
        throws PlaybackException
    {
        LOGGER.debug("Set tuple rate playback identifier " + identifier);

        assert(objectName != null);
        assert(mbs != null);

        try {
            ObjectName objName = new ObjectName(objectName);
            String objSignature[] = new String[1];
            Object objParams[] = new Object[1];

            objSignature[0] = "double";
            objParams[0] = tupleRate;
            LOGGER.debug("Set SetTupleRate=" + objParams[0]);

            mbs.invoke(objName, "SetTupleRate", objParams, objSignature);
        }
        catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        }
        catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    /**
     * Unlike playback(), this passes the given value through as it is, so it can also switch the
     * mode off with false.
     */
    public void setAsFastAsPossible(Boolean asFastAsPossible)
            throws PlaybackException {
        LOGGER.debug("Set tuple rate playback identifier " + identifier);

        assert (objectName != null);
        assert (mbs != null);

        try {
            ObjectName objName = new ObjectName(objectName);
            String objSignature[] = new String[1];
            Object objParams[] = new Object[1];

            objSignature[0] = "java.lang.Boolean";
            objParams[0] = asFastAsPossible;
            LOGGER.debug("Set SetRunAsFastAsPossible=" + objParams[0]);

            mbs.invoke(objName, "SetRunAsFastAsPossible", objParams, objSignature);
        } catch (MalformedObjectNameException e) {
            throw new PlaybackException(e.getMessage());
        } catch (InstanceNotFoundException e) {
            throw new PlaybackException(e.getMessage());
        } catch (ReflectionException e) {
            throw new PlaybackException(e.getMessage());
        } catch (MBeanException e) {
            throw new PlaybackException(e.getMessage());
        }
    }

    /**
     * Requires playback() to have reached the start step, because startTime is null until then.
     */
    public long getStartTime()
    {
        return startTime.getTime();
    }

    public String getContainerName()
    {
        Optional<String> containerName = Optional.ofNullable(uri.substring(uri.lastIndexOf("/") + 1)).filter(subString -> subString.isEmpty() == false);
        return containerName.orElse("default");
    }
}
