/*
 * Drives the playback target end to end through Node.run, with the same text commands an operator
 * types, and checks the text each command gives back: its column header, rows and completion or
 * failure line. Each test starts the node on a one-line application file, which gives container
 * default the input stream TradesIn with fields symbol and price. System.out is swapped for a
 * buffer so that the rows a playback sends can be read as printed lines. Playbacks are started
 * through the start helper, which writes a simulation and a CSV into the temporary directory, and
 * identifier reads their identifiers back.
 */
package com.tibco.ep.sb.administration.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.Node;
import com.tibco.ep.sb.administration.common.Engine;
import com.tibco.ep.sb.administration.common.Playback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The playback commands as the node stand-in runs them, on playbacks that play into the
 * container stand-in's input stream default.TradesIn.
 */
class PlaybackTargetTest {
    /**
     * These are the property names Engine reads: the engine name decides which playbacks are this
     * engine's, and the server URI decides where a playback connects.
     */
    private static final String ENGINE_NAME = "com.kabira.platform.engine.name";
    private static final String SERVER_URI = "com.tibco.ep.sb.administration.serveruri";

    @TempDir
    Path directory;

    /**
     * Collects everything printed during a test, stream rows included; the autoflushing
     * PrintStream lets the polling test see each row as soon as it is printed.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @BeforeEach
    void startNode() throws IOException
    {
        // Set before Node.start, which keeps an engine name already set; otherwise the node names
        // itself engine, and messages that name engine A would not match.
        System.setProperty(ENGINE_NAME, "A");
        console = System.out;
        System.setOut(new PrintStream(printed, true));
        Node.start(file("application.txt", "default TradesIn symbol price\n"));
    }

    @AfterEach
    void stopNode()
    {
        Node.stop();
        System.setOut(console);
        // Only one test sets the server URI, and left set it would point later playbacks at a
        // server that isn't there.
        System.clearProperty(SERVER_URI);
    }

    @Test
    void startUpDeletesThisEnginesLeftoversAndShutdownStopsAndUnregisters() throws IOException
    {
        // Created straight on the engine rather than by a command, so nothing is staged for it; an
        // empty CSV path means no CSV, and createPlayback does not use the target.
        Playback leftover = Engine.findEngines("").get(0).createPlayback("default", "none.sbfs", "", 0, 0, 1.0, false, 1, false, null);
        // With the property switched, findEngines returns an engine named B, so this playback
        // belongs to another engine.
        System.setProperty(ENGINE_NAME, "B");
        Playback others = Engine.findEngines("").get(0).createPlayback("default", "none.sbfs", "", 0, 0, 1.0, false, 1, false, null);
        System.setProperty(ENGINE_NAME, "A");
        // A second start, as after a restart, must delete engine A's leftover and keep engine B's
        // playback.
        Node.start(directory.resolve("application.txt"));
        assertNull(Playback.get(leftover.getIdentifier()));
        assertNotNull(Playback.get(others.getIdentifier()));
        ManagedObject.delete(others);

        Set<Path> before = staged();
        long identifier = identifier(start(1, 5, ""));
        // Stopping must delete the playback, remove its staged files and unregister the target, so
        // a later command names an unknown target.
        Node.stop();
        assertNull(Playback.get(identifier));
        assertEquals(before, staged());
        assertEquals("Unknown target playback\n", Node.run("display playback"));
    }

    @Test
    void startGivesAnIdentifierAndTheRowsReachTheStream() throws Exception
    {
        identifier(start(100, 3, ""));
        // Polls up to 100 times 50 ms, five seconds in all, until the third row shows; at 100 a
        // second the three rows take about 30 ms.
        for (int i = 0; i < 100 && !printed.toString().contains("symbol=S2"); ++i) {
            Thread.sleep(50);
        }
        // The rows arrive in file order, each printed as default.TradesIn with the CSV's columns
        // under the simulation's field names.
        assertTrue(printed.toString().contains(
            "default.TradesIn: symbol=S0, price=0\ndefault.TradesIn: symbol=S1, price=1\n"
            + "default.TradesIn: symbol=S2, price=2\n"), printed.toString());
    }

    @Test
    void displayShowsAllPlaybacksOrTheOneIdentified() throws IOException
    {
        long first = identifier(start(1, 5, ""));
        long second = identifier(start(1, 5, ""));
        String all = Node.run("display playback");
        // A display row is container, identifier, status, one further column, a count and the
        // rate; the rate reads 1.0 because start writes the rate 1 as the double 1.0.
        assertPrinted("^default\t" + first + "\tRunning\t[^\t]+\t\\d+\t1.0$", all);
        assertPrinted("^default\t" + second + "\tRunning\t", all);
        String one = Node.run("display playback identifier=" + second);
        assertPrinted("^default\t" + second + "\t", one);
        assertTrue(!one.contains("default\t" + first + "\t"), one);
    }

    @Test
    void stopDeletesThePlaybackAndItsStagedFiles() throws IOException
    {
        Set<Path> before = staged();
        long identifier = identifier(start(1, 5, ""));
        // Start stages two files, a CSV and a simulation, whose names the staged pattern matches.
        assertEquals(before.size() + 2, staged().size());
        assertEquals("Command complete\n", Node.run("stop playback identifier=" + identifier));
        assertEquals(before, staged());
        // After stop, the identifier is unknown to every command, display included.
        assertPrinted("Command failed: No playback with identifier " + identifier,
            Node.run("display playback identifier=" + identifier));
    }

    @Test
    void pauseThenResume() throws IOException
    {
        long identifier = identifier(start(1, 5, ""));
        Node.run("pause playback identifier=" + identifier);
        assertPrinted("\tPaused\t", Node.run("display playback identifier=" + identifier));
        Node.run("resume playback identifier=" + identifier);
        assertPrinted("\tRunning\t", Node.run("display playback identifier=" + identifier));
    }

    @Test
    void setChangesTheRateAndLetsASlowPlaybackFinishAtOnce() throws IOException
    {
        // At 0.2 a second the five rows would take 25 seconds, so the playback is still running
        // when set changes it.
        long identifier = identifier(start(0.2, 5, ""));
        assertEquals("Command complete\n", Node.run("set playback identifier=" + identifier + " ratepersecond=0.5"));
        assertPrinted("\t0.5$", Node.run("display playback identifier=" + identifier));

        long started = System.currentTimeMillis();
        Node.run("set playback identifier=" + identifier + " asfastaspossible=true");
        assertPrinted("\tStopped\t.+\t5\t", Node.run("wait playback identifier=" + identifier));
        // At 0.5 a second the five rows would still take about 10 seconds, so finishing in under 3
        // seconds shows that asfastaspossible took effect.
        assertTrue(System.currentTimeMillis() - started < 3000);
    }

    @Test
    void waitReturnsWhenTheRowsArePlayed() throws IOException
    {
        long identifier = identifier(start(50, 3, ""));
        // A wait row begins with the identifier, not the container, and ends with 3 rows played
        // and the rate 50.0.
        assertPrinted("^" + identifier + "\tStopped\t.+\t3\t50.0$\nCommand complete",
            Node.run("wait playback identifier=" + identifier));
    }

    @Test
    void maxTuplesEndsAPlaybackEarly() throws IOException
    {
        // At 100 a second all ten rows would play; maxtuples=4 stops the playback at four.
        long identifier = identifier(start(100, 10, "maxtuples=4"));
        assertPrinted("\tStopped\t.+\t4\t", Node.run("wait playback identifier=" + identifier));
    }

    @Test
    void startRejectsLimitsNotAboveZero() throws IOException
    {
        // For each of the four limits both zero and a negative value are rejected; the text before
        // '=' is the parameter name the message carries.
        for (String limit : new String[] { "maxtime=0", "maxtuples=-1", "multiplier=0", "tuplebuffersize=0" }) {
            String name = limit.substring(0, limit.indexOf('='));
            assertPrinted("Command failed: Parameter " + name + " must be greater than zero$", start(1, 1, limit));
        }
    }

    @Test
    void setNeedsAParameterAndARateAboveZero()
    {
        // With neither parameter set, set fails before any playback is looked up, and a rate of 0
        // fails the same check as start's limits.
        assertPrinted("Command failed: Parameter asfastaspossible or ratepersecond must be set",
            Node.run("set playback"));
        assertPrinted("Command failed: Parameter ratepersecond must be greater than zero",
            Node.run("set playback ratepersecond=0"));
    }

    @Test
    void anUnknownIdentifierFailsEveryCommand()
    {
        for (String command : new String[] { "display", "stop", "pause", "resume", "wait", "set ratepersecond=1" }) {
            // The replacement puts the target and identifier after the verb, so set keeps its
            // ratepersecond=1 after them.
            assertPrinted("Command failed: No playback with identifier 999$",
                Node.run(command.replaceFirst("^(\\w+)", "$1 playback identifier=999")));
        }
    }

    @Test
    void pauseAndResumeOnlyFromTheirStatus() throws IOException
    {
        long paused = identifier(start(1, 5, ""));
        assertPrinted("Command failed: Cannot resume playback " + paused + ": its status is Running",
            Node.run("resume playback identifier=" + paused));
        Node.run("pause playback identifier=" + paused);
        assertPrinted("Command failed: Cannot pause playback " + paused + ": its status is Paused",
            Node.run("pause playback identifier=" + paused));

        // For all, a playback in another status fails the command, and the others change.
        long running = identifier(start(1, 5, ""));
        // With no identifier the command goes to every playback: only the paused one fails, so its
        // message ends the line, while the running one is paused.
        assertPrinted("Command failed: Cannot pause playback " + paused + ": its status is Paused$",
            Node.run("pause playback"));
        assertPrinted("\tPaused\t", Node.run("display playback identifier=" + running));
        // Both are paused now, so resuming all of them completes.
        assertEquals("Command complete\n", Node.run("resume playback"));
        // When several playbacks fail, their messages share one line, separated by spaces.
        assertPrinted("Command failed: Cannot resume playback " + paused + ": its status is Running "
            + "Cannot resume playback " + running + ": its status is Running", Node.run("resume playback"));
    }

    @Test
    void startFailsOnAPathNamingNoContainer() throws IOException
    {
        // path=none names no container on engine A, so no playback is created.
        assertPrinted("Command failed: No container matches the path on engine A$", start(1, 1, "path=none"));
        assertEquals(0, Playback.getByEngine("A").size());
    }

    @Test
    void startFailsOnADataSourceNotOnTheNodeWithoutCsvFile() throws IOException
    {
        Set<Path> before = staged();
        Path simulation = simulation("TradesIn", "price", 1, "missing.csv");
        // The column header is printed before the failure, because the node prints columns even
        // when a command fails; without csvfile, the data source missing.csv has to be found on
        // the node, and it isn't.
        assertEquals("Playback Identifier\nCommand failed: Datasource 'missing.csv' was not found on the server - use the csvfile parameter to upload\n",
            Node.run("start playback simulationfile=" + simulation));
        assertEquals(0, Playback.getByEngine("A").size());
        // A failed start leaves no staged file behind.
        assertEquals(before, staged());
    }

    @Test
    void startFailsOnAStreamOrFieldTheContainerLacks() throws IOException
    {
        Set<Path> before = staged();
        Path csv = file("lacking.csv", "S0,1\n");
        // The simulation is checked against the container's application: QuotesIn doesn't exist,
        // and TradesIn has no volume field.
        assertPrinted("Command failed: The application has no input stream QuotesIn", Node.run(
            "start playback csvfile=" + csv + " simulationfile=" + simulation("QuotesIn", "price", 1, "")));
        assertPrinted("Command failed: The input stream TradesIn has no field volume", Node.run(
            "start playback csvfile=" + csv + " simulationfile=" + simulation("TradesIn", "volume", 1, "")));
        assertEquals(0, Playback.getByEngine("A").size());
        assertEquals(before, staged());
    }

    @Test
    void startFailsOnAContainerUriThatNothingServes() throws IOException
    {
        System.setProperty(SERVER_URI, "sb://localhost:10001");
        assertPrinted("Command failed: Unable to connect to server at uri 'sb://localhost:10001/default' after '10' seconds",
            start(1, 1, ""));
        assertEquals(0, Playback.getByEngine("A").size());
    }

    private Path file(
        String name,
        String content)
        throws IOException
    {
        return Files.writeString(directory.resolve(name), content);
    }

    // A simulation of the stream's symbol and field at rate tuples a second from the data source.
    private Path simulation(
        String stream,
        String field,
        double rate,
        String dataSource)
        throws IOException
    {
        // The file is named after its stream and field, so a later call with the same pair
        // overwrites it; the rate is written as Java prints a double, 0.2 as 0.2 and 1 as 1.0.
        return file(stream + field + ".sbfs", "<FeedSimulation><SimulationStream Stream=\"" + stream
            + "\" TuplesPerSecond=\"" + rate + "\" DataSourceURI=\"" + dataSource + "\"><Field Name=\"symbol\"/>"
            + "<Field Name=\"" + field + "\"/></SimulationStream></FeedSimulation>");
    }

    // Starts a playback of the given rows into TradesIn at rate tuples a second, with the CSV
    // uploaded, and gives what start prints.
    private String start(
        double rate,
        int rows,
        String parameters)
        throws IOException
    {
        // Row i is symbol Si and price i; for two rows the CSV is S0,0 then S1,1.
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < rows; ++i) {
            csv.append("S").append(i).append(',').append(i).append('\n');
        }
        // trades.csv is both the simulation's data source and the uploaded CSV, and it is
        // rewritten on each call; an empty parameters string leaves a trailing space, which
        // Node.run trims.
        return Node.run("start playback simulationfile=" + simulation("TradesIn", "price", rate, "trades.csv")
            + " csvfile=" + file("trades.csv", csv.toString()) + " " + parameters);
    }

    private static long identifier(
        String started)
    {
        // The whole output must be the header, the identifier and the completion; otherwise the
        // assertion shows what was printed.
        Matcher matcher = Pattern.compile("Playback Identifier\n(\\d+)\nCommand complete\n").matcher(started);
        assertTrue(matcher.matches(), started);
        return Long.parseLong(matcher.group(1));
    }

    // The files that start staged in the working directory.
    private static Set<Path> staged() throws IOException
    {
        // Looks in the working directory, where start stages its copies, not in the temporary
        // directory.
        try (Stream<Path> files = Files.list(Paths.get("."))) {
            return files.filter(file -> file.getFileName().toString().matches("csv.*\\.csv|sbfs.*\\.sbfs"))
                .collect(Collectors.toSet());
        }
    }

    private static void assertPrinted(
        String pattern,
        String printed)
    {
        // Multiline mode lets ^ and $ match at each printed line, and find lets the pattern match
        // anywhere in the output.
        assertTrue(Pattern.compile(pattern, Pattern.MULTILINE).matcher(printed).find(), printed);
    }
}
