// Stand-in for the feed simulator's runner, which can't be had from any registry: a standard
// MBean that plays a simulation's streams from their CSV data sources into the input streams of a
// container. It reads the simulation as plain XML and no more: a <FeedSimulation> holding
// <SimulationStream Stream="..." TuplesPerSecond="..." DataSourceURI="..."> elements, each with
// <Field Name="..."/> elements that the CSV's columns fill in order (the container's fields of
// that stream when it names none). A DataSourceURI is a path, relative to the working directory or
// absolute, or a file: URI.
package com.streambase.sb.feedsim.runner;

import com.streambase.sb.Container;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedSimCmdLineRunner extends AbstractFeedSimRunner implements FeedSimCmdLineRunnerMBean {
    private static final String PLUGIN = "com.streambase.sb.feedsim.runner";

    // Put in a stream's buffer after its last row.
    private static final List<String> END = List.of();

    private static final class SimulationStream {
        final String name;
        final String dataSource;
        final List<String> fields = new ArrayList<>();
        double tuplesPerSecond;
        long lastSent;

        SimulationStream(
            String name,
            String dataSource)
        {
            this.name = name;
            this.dataSource = dataSource;
        }

        // The data source's file, or null when it names none.
        Path path()
        {
            try {
                return dataSource.startsWith("file:") ? Paths.get(URI.create(dataSource)) : Paths.get(dataSource);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private final List<SimulationStream> streams = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private Container container;
    private String problem;
    private long maxTime;
    private long maxTuples;
    private double speedupFactor;
    private boolean fast;
    private int bufferSize;
    private boolean prefill;
    private boolean paused;
    private boolean stopped;
    private int sending;
    private long tuplesProcessed;

    // A runner made inside another program, which drives it through its MBean; the stand-in
    // runs no other way.
    public FeedSimCmdLineRunner(
        boolean embedded)
    {
    }

    // The settings' defaults; 0 for the time and tuples means no limit.
    public synchronized void InitSimulation()
    {
        maxTime = 0;
        maxTuples = 0;
        speedupFactor = 1.0;
        fast = false;
        bufferSize = 40000;
        prefill = DEFAULT_PARENT_FILL_TUPLE_BUFFER;
    }

    public synchronized void SetStreambaseURIString(
        String uri)
    {
        container = Container.connect(uri);
    }

    public synchronized void SetSimulationURIString(
        String uri)
    {
        streams.clear();
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(uri).getElementsByTagName("SimulationStream");
            for (int i = 0; i < elements.getLength(); ++i) {
                Element element = (Element) elements.item(i);
                SimulationStream stream = new SimulationStream(element.getAttribute("Stream"),
                    element.getAttribute("DataSourceURI"));
                String rate = element.getAttribute("TuplesPerSecond");
                stream.tuplesPerSecond = rate.isEmpty() ? 0 : Double.parseDouble(rate);
                NodeList fields = element.getElementsByTagName("Field");
                for (int j = 0; j < fields.getLength(); ++j) {
                    stream.fields.add(((Element) fields.item(j)).getAttribute("Name"));
                }
                streams.add(stream);
            }
        }
        catch (Exception e) {
            // Reported by validateSimulationAgainstApplication().
            problem = "The simulation " + uri + " can't be read: " + e.getMessage();
        }
    }

    public synchronized void SetMaxTime(
        Long seconds)
    {
        maxTime = seconds;
    }

    public synchronized void SetMaxTuples(
        Long tuples)
    {
        maxTuples = tuples;
    }

    public synchronized void SetSpeedupFactor(
        double factor)
    {
        speedupFactor = factor;
    }

    public synchronized void SetRunAsFastAsPossible(
        Boolean fast)
    {
        this.fast = fast;
        notifyAll();
    }

    public synchronized void SetParentTupleBufferSize(
        int size)
    {
        bufferSize = size;
    }

    public synchronized void SetParentFillTupleBuffer(
        boolean prefill)
    {
        this.prefill = prefill;
    }

    /**
     * An ERROR child for each stream the container has no input stream for, each field that
     * stream lacks and each data source that can't be read.
     */
    public synchronized MultiStatus validateSimulationAgainstApplication()
    {
        MultiStatus result = new MultiStatus(PLUGIN, 0, "Simulation against application", null);
        List<String> errors = new ArrayList<>();
        if (problem != null) {
            errors.add(problem);
        }
        for (SimulationStream stream : streams) {
            List<String> fields = container.fields(stream.name);
            if (fields == null) {
                errors.add("The application has no input stream " + stream.name);
            }
            for (String field : stream.fields) {
                if (fields != null && !fields.contains(field)) {
                    errors.add("The input stream " + stream.name + " has no field " + field);
                }
            }
            Path path = stream.path();
            if (path == null || !Files.isRegularFile(path) || !Files.isReadable(path)) {
                errors.add("The data source " + stream.dataSource + " can't be read");
            }
        }
        for (String error : errors) {
            result.add(new Status(IStatus.ERROR, PLUGIN, error));
        }
        return result;
    }

    /**
     * Sends each stream's rows on its own thread, until they run out or the time or tuples set
     * are used up.
     */
    public synchronized void StartSimulation()
    {
        long deadline = maxTime > 0 ? System.currentTimeMillis() + maxTime * 1000 : Long.MAX_VALUE;
        sending = streams.size();
        for (SimulationStream stream : streams) {
            BlockingQueue<List<String>> buffer = new ArrayBlockingQueue<>(bufferSize);
            start(() -> read(stream, buffer));
            start(() -> play(stream, buffer, deadline));
        }
    }

    public synchronized void PauseSimulation()
    {
        paused = true;
    }

    public synchronized void ResumeSimulation()
    {
        paused = false;
        notifyAll();
    }

    public synchronized void StopSimulation()
    {
        stopped = true;
        threads.forEach(Thread::interrupt);
    }

    public synchronized boolean getIsRunning()
    {
        return sending > 0 && !paused && !stopped;
    }

    public synchronized boolean getIsPaused()
    {
        return sending > 0 && paused && !stopped;
    }

    public synchronized Long GetTuplesProcessed()
    {
        return tuplesProcessed;
    }

    // The rate the simulation sends at when all its streams share one, else 0.
    public synchronized Double GetTupleRate()
    {
        Set<Double> rates = new HashSet<>();
        for (SimulationStream stream : streams) {
            rates.add(stream.tuplesPerSecond * speedupFactor);
        }
        return rates.size() == 1 ? rates.iterator().next() : 0.0;
    }

    public synchronized void SetTupleRate(
        double rate)
    {
        for (SimulationStream stream : streams) {
            stream.tuplesPerSecond = rate;
        }
        notifyAll();
    }

    private void start(
        Runnable work)
    {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    // Reads the stream's rows ahead into its buffer, which holds at most the buffer size set.
    private void read(
        SimulationStream stream,
        BlockingQueue<List<String>> buffer)
    {
        try {
            try (BufferedReader reader = Files.newBufferedReader(stream.path())) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    buffer.put(Arrays.asList(line.split(",", -1)));
                }
            }
            catch (IOException e) {
                // The rows end where the data source can't be read any further.
            }
            buffer.put(END);
        }
        catch (InterruptedException e) {
            // The simulation is over.
        }
    }

    private void play(
        SimulationStream stream,
        BlockingQueue<List<String>> buffer,
        long deadline)
    {
        try {
            while (prefill && buffer.remainingCapacity() > 0 && !buffer.contains(END)) {
                Thread.sleep(10);
            }
            List<String> row = buffer.take();
            while (row != END && send(stream, row, deadline)) {
                row = buffer.take();
            }
        }
        catch (InterruptedException e) {
            // The simulation was stopped.
        }
        finally {
            synchronized (this) {
                if (--sending == 0) {
                    // The readers still waiting to buffer rows end too.
                    threads.forEach(Thread::interrupt);
                }
            }
        }
    }

    // Waits until the stream may send its next tuple, then sends it; false once the time or the
    // tuples set are used up.
    private synchronized boolean send(
        SimulationStream stream,
        List<String> row,
        long deadline)
        throws InterruptedException
    {
        for (long now = System.currentTimeMillis(); now < deadline; now = System.currentTimeMillis()) {
            if (maxTuples > 0 && tuplesProcessed >= maxTuples) {
                return false;
            }
            double rate = stream.tuplesPerSecond * speedupFactor;
            long due = fast || rate <= 0 ? now : stream.lastSent + (long) (1000 / rate);
            if (paused || due > now) {
                wait((paused ? deadline : Math.min(due, deadline)) - now);
                continue;
            }
            List<String> fields = stream.fields.isEmpty() ? container.fields(stream.name) : stream.fields;
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < fields.size() && i < row.size(); ++i) {
                values.put(fields.get(i), row.get(i));
            }
            container.send(stream.name, values);
            ++tuplesProcessed;
            stream.lastSent = now;
            // The other streams look at the tuples sent again.
            notifyAll();
            return true;
        }
        return false;
    }
}
