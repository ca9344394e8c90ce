/*
 * PlaybackTarget provides management commands that start, list, stop, pause, resume, retune and
 * wait on feed-simulation playbacks. start checks the numeric options and copies the uploaded
 * simulation file, plus an optional CSV, into temporary files in the node's working directory. It
 * then creates and starts one Playback in the matching container of each engine found, and undoes
 * them all if any engine fails. The other commands look up one Playback by identifier, or walk the
 * whole Playback extent when no identifier is given. Every command reports through setColumns and
 * addRow and ends with commandComplete or commandFailed; error lets a Playback fail the command it
 * was started from.
 */
package com.tibco.ep.sb.administration.playback;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.streambase.sb.EntityType;
import com.streambase.sb.feedsim.runner.AbstractFeedSimRunner;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.sb.administration.common.AdministrationMessageBundles;
import com.tibco.ep.sb.administration.common.BaseTarget;
import com.tibco.ep.sb.administration.common.Engine;
import com.tibco.ep.sb.administration.common.Playback;
import com.tibco.ep.sb.administration.common.Result;
import com.tibco.ep.sb.administration.common.TargetException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AMI commands to operate on Playback.
 */
@ManagementTarget(
    name = PlaybackTarget.PLAYBACK_TARGET,
    description = "Manage playback of application data.\n\n"
                  + "The simulation file is copied to the target node.\n"
                  + "Any referenced files, such as CSV files, are not "
                  + "automatically copied.",
    managedEntities = { ManagedEntity.STREAMS })
public class PlaybackTarget extends BaseTarget {

    // Timestamps are written with millisecond precision and a numeric zone offset such as +0000,
    // from the epoch-millisecond start time each Playback reports.
    private static final DateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    // PlaybackNotifier unregisters the target by the literal "playback", so renaming this constant
    // must be matched there.
    static final String PLAYBACK_TARGET = "playback";
    // These names bind the @Parameter annotations and also fill the error messages, so the name a
    // user typed is the name the error reports.
    static final String PARAMETER_ENGINE = "engine";
    static final String PARAMETER_PATH = "path";
    static final String PARAMETER_IDENTIFIER = "identifier";
    static final String PARAMETER_SIMULATION_FILE = "simulationfile";
    static final String PARAMETER_AS_FAST_AS_POSSIBLE = "asfastaspossible";
    static final String PARAMETER_RATE_PER_SECOND = "ratepersecond";
    static final String PARAMETER_CSV_FILE = "csvfile";
    static final String PARAMETER_MAX_TIME = "maxtime";
    static final String PARAMETER_MAX_TUPLES = "maxtuples";
    static final String PARAMETER_MULTIPLIER = "multiplier";
    static final String PARAMETER_TUPLE_BUFFER_SIZE = "tuplebuffersize";
    static final String PARAMETER_PREFILL_TUPLE_BUFFER = "prefilltuplebuffer";

    // File.createTempFile requires a prefix of at least three characters, which both prefixes
    // meet; the suffixes keep the usual extensions on the staged copies.
    private static final String FILE_PREFIX_CSV = "csv";
    private static final String FILE_PREFIX_SBFS = "sbfs";
    private static final String FILE_SUFFIX_CSV = ".csv";
    private static final String FILE_SUFFIX_SBFS = ".sbfs";
    // display and wait share these column names; only display has the Path column.
    static final String COLUMN_PATH       = "Path";
    static final String COLUMN_PLAYBACK_IDENTIFIER = "Playback Identifier";
    static final String COLUMN_STATUS = "Status";
    static final String COLUMN_START_TIME = "Start Time";
    static final String COLUMN_TUPLES_PROCESSED = "Tuples Processed";
    static final String COLUMN_TUPLES_RATE = "Tuples/Second Rate";

    @Command(
        description = "Start playback")
    public void start(
        @Parameter(
            name = PARAMETER_ENGINE,
            defaultValue = @Default(""),
            description = "Engine name to target the command. If unset, "
                          + "defaults to all engines.")
        String engine,
        @Parameter(
            name = PARAMETER_PATH,
            defaultValue = @Default("default"),
            description = "container name to target the command. If unset, "
                          + "defaults to the default container.")
        String path,
        @Parameter(
            name = PARAMETER_SIMULATION_FILE,
            description = "Flow simulation file",
            required = true)
        InputStream simulationFile,
        @Parameter(
            name = PARAMETER_CSV_FILE,
            description = "CSV data file, optional")
        InputStream csvFile,
        @Parameter(
            name = PARAMETER_MAX_TIME,
            description = "Maximum time (seconds) to generate, if unset, "
                          + "using the one defined in .sbfs file")
        Long maxTime,
        @Parameter(
            name = PARAMETER_MAX_TUPLES,
            description = "Maximum number of tuples to generate, if unset, "
                          + "using the one defined in .sbfs file")
        Long maxTuples,
        @Parameter(
            name = PARAMETER_MULTIPLIER,
            description = "Speed up factor for all streams, if unset, "
                          + "defaults to 1.0")
        Double multiplier,
        @Parameter(
            name = PARAMETER_AS_FAST_AS_POSSIBLE,
            defaultValue = @Default("false"),
            description = "Set to true to run this simulation as fast as "
                          + "possible, if unset, defaults to false")
        Boolean asFastAsPossible,
        @Parameter(
            name = PARAMETER_TUPLE_BUFFER_SIZE,
            description = "The number of tuples to buffer when using data "
                          + "file and JDBC data sources. Default is "
                          + "40,000")
        Integer tupleBufferSize,
        @Parameter(
            name = PARAMETER_PREFILL_TUPLE_BUFFER,
            defaultValue = @Default("false"),
            description = "For data files and JDBC data sources, completely "
                          + "prefill the tuple buffer before sending the "
                          + "first tuple, Default is false")
        Boolean prefillTupleBuffer,
        @Parameter(
            name = "connecttime",
            defaultValue = @Default("10"),
            description = "Maximum time (seconds) to poll and wait for server "
                          + "to be running")
        @Deprecated
        Long connectTime)
    {
        // start returns one column: the identifier of each playback it starts, one row per engine.
        ColumnInfo.Builder columnInfoBuilder = new ColumnInfo.Builder();
        List<ColumnInfo> columnInfo = new ArrayList<>();
        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_PLAYBACK_IDENTIFIER)
            .withType(ColumnType.LONG)
            .build());
        setColumns(columnInfo);

        // Null means the option was not given and a default is used later; zero fails just like a
        // negative value, so maxtime=0 is rejected rather than read as unlimited.
        if (maxTime != null && maxTime <= 0) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR,
                PARAMETER_MAX_TIME));
            return;
        }
        if (maxTuples != null && maxTuples <= 0) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR,
                PARAMETER_MAX_TUPLES));
            return;
        }
        if (multiplier != null && multiplier <= 0) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR,
                PARAMETER_MULTIPLIER));
            return;
        }
        if (tupleBufferSize != null && tupleBufferSize <= 0) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR,
                PARAMETER_TUPLE_BUFFER_SIZE));
            return;
        }

        // Stays empty when no CSV is uploaded and is then passed to createPlayback as an empty
        // string.
        Optional<String> csvFilePath = Optional.empty();
        String simulationFilePath;
        try {
            // The current working directory, made absolute and normalized; each staged temp file
            // is created here rather than in the system temp directory.
            File nodeDirectory = new File(Paths.get(".").toAbsolutePath()
                .normalize().toString());
            Path tempFile;
            if (csvFile != null) {
                // CSV branch: the CSV is staged first, because its path has to be written into the
                // simulation text before that text is saved.
                tempFile = File.createTempFile(
                    FILE_PREFIX_CSV, FILE_SUFFIX_CSV,
                    nodeDirectory).toPath();

                // Copy the CSV data into a temporary file in the node
                // directory and point the simulation file's data source at it.
                Files.copy(csvFile, tempFile, StandardCopyOption.REPLACE_EXISTING);
                // This absolute temp path is what the rewritten DataSourceURI points at and what
                // is passed to each playback.
                csvFilePath = Optional.of(tempFile.toString());

                String sbfs;
                try (Scanner s = new Scanner(simulationFile)) {
                    // "\A" matches only at the start of the input, so next() returns the whole
                    // stream as one token; an empty stream has no token and yields "". Closing the
                    // Scanner also closes the uploaded stream.
                    s.useDelimiter("\\A");
                    sbfs = s.hasNext() ? s.next() : "";

                    // Only the first DataSourceURI attribute is rewritten; any later ones keep
                    // their values. Backslashes are doubled because replaceFirst treats them as
                    // escapes in the replacement, so C:\d\a.csv is passed as C:\\d\\a.csv and
                    // comes out as C:\d\a.csv.
                    sbfs = sbfs.replaceFirst(
                        "DataSourceURI\\s*=\\s*\"[^\"]*\"",
                        "DataSourceURI=\"" +
                            csvFilePath.get().replace("\\", "\\\\") + "\"");
                }

                // createTempFile leaves an empty file, so writing with APPEND (without CREATE)
                // stores exactly the simulation text. Decoding in Scanner and getBytes here both
                // use the platform default charset.
                tempFile = File.createTempFile(
                    FILE_PREFIX_SBFS, FILE_SUFFIX_SBFS,
                    nodeDirectory).toPath();

                Files.write(tempFile, sbfs.getBytes(), StandardOpenOption.APPEND);
                // In this branch the DataSourceURI values are not checked, since the first one now
                // names the staged CSV.
                simulationFilePath = tempFile.toString();
            }
            else {
                // No CSV: the simulation file is copied unchanged and its data sources must
                // already exist on this node.
                String sbfs;
                try (Scanner s = new Scanner(simulationFile)) {
                    s.useDelimiter("\\A");
                    sbfs = s.hasNext() ? s.next() : "";
                }

                tempFile = File.createTempFile(
                    FILE_PREFIX_SBFS, FILE_SUFFIX_SBFS,
                    nodeDirectory).toPath();

                // The copy is written before the references are checked, so a failed check has a
                // file to delete.
                Files.write(tempFile, sbfs.getBytes(), StandardOpenOption.APPEND);
                simulationFilePath = tempFile.toString();

                // Look for file references inside the simulation file,
                // make sure they can be resolved
                Pattern p = Pattern.compile(
                    "DataSourceURI\\s*=\\s*\"([^\"]*)\"");
                // The loop uses the text read from the upload, not the staged copy, so both hold
                // the same references.
                Matcher m = p.matcher(sbfs);
                // DataSourceURIs are checked in turn. JDBC sources are skipped, and others pass if
                // they exist as a plain path or, failing that, as a file URI. The URI check only
                // runs when the plain path does not exist, and a source that is no file URI fails.
                // The first that fails ends the command, and the staged copy is deleted.
                while (m.find()) {
                    boolean found;
                    try {
                        // The checks short-circuit in order: jdbc: prefix, then plain path, then
                        // file URI.
                        found = m.group(1).startsWith("jdbc:")
                            || new File(m.group(1)).exists()
                            || new File(URI.create(m.group(1))).exists();
                    }
                    catch (IllegalArgumentException e) {
                        // URI.create rejects malformed syntax and new File(URI) rejects anything
                        // that is not an absolute file: URI, both with IllegalArgumentException.
                        // For example, a missing relative path data/x.csv fails the plain check,
                        // parses as a relative URI, is rejected by File, and ends here as not
                        // found.
                        found = false;
                    }
                    if (!found) {
                        commandFailed(MessageFormat.format(
                            AdministrationMessageBundles.PLAYBACK_INVALID_FILE_ERROR,
                                m.group(1), PARAMETER_CSV_FILE));
                        // Only the simulation copy exists in this branch, so it is the only file
                        // removed before returning.
                        Files.delete(tempFile);
                        return;
                    }
                }
            }
        }
        catch (IOException e) {
            // Covers failures to create, copy or write the staged files and to delete the copy
            // after a failed check; the command ends with the I/O message and no playback is
            // created.
            commandFailed(e.getMessage());
            return;
        }

        // Records every playback created so far, so a later failure can stop and delete the ones
        // already running.
        ArrayList<Playback> playbacks = new ArrayList<>();
        try {
            // Each engine returned for the engine filter gets its own Playback, and all of them
            // share the same staged simulation and CSV paths.
            for (Engine thisEngine : Engine.findEngines(engine)) {
                Result[] container =
                        Engine.findTargets(thisEngine.name, path, EntityType.CONTAINER);
                // The path must resolve to exactly one container on this engine; zero or several
                // matches raise TargetException, which undoes the engines already handled.
                if (container.length != 1) {
                    throw new TargetException(MessageFormat.format(
                        AdministrationMessageBundles.CONTAINER_NOT_FOUND_ERROR,
                        thisEngine.name));
                }

                // Unset options become fixed values: 0 for both limits, 1.0 for the multiplier,
                // false for as-fast-as-possible, 40000 for the buffer, and the runner's default
                // prefill flag. Passing this lets the playback report failures through error().
                Playback playback = thisEngine.createPlayback(
                    container[0].containerName,
                    simulationFilePath,
                    csvFilePath.orElse(""),
                    maxTime == null ? 0 : maxTime,
                    maxTuples == null ? 0 : maxTuples,
                    multiplier == null ? 1.0 : multiplier,
                    asFastAsPossible == null ? false : asFastAsPossible,
                    tupleBufferSize == null ? 40000 : tupleBufferSize,
                    prefillTupleBuffer == null ? AbstractFeedSimRunner.DEFAULT_PARENT_FILL_TUPLE_BUFFER
                        : prefillTupleBuffer,
                    this);
                // Added to the list before playback() runs, so any TargetException from this point
                // on still finds it during rollback.
                playbacks.add(playback);
                playback.playback();

                addRow(new String[] { Long.toString(playback.getIdentifier()) });
            }
        }
        catch (TargetException e) {
            // The failure is reported first; rows already added for earlier engines stay in the
            // output.
            commandFailed(e.getMessage());

            // Handle partial completion.  Some playbacks may have been started
            // even though a failure occurred.  Stop and delete all of them
            for (Playback playback : playbacks) {
                playback.stop();
                ManagedObject.delete(playback);
            }
            return;
        }

        // Reached only when every engine found got a started playback; if no engine is found, no
        // rows are added and the command still completes.
        commandComplete();
    }

    @Command(
        description = "Display playback status, if tupleRate is 0, meaning " +
                "there are more than one simulation streams in this simulation, " +
                "and they may have different tuple rates")
    public void display(
        @Parameter(
            name = PARAMETER_IDENTIFIER,
            description = "Playback identifier - default all")
        Long identifier)
    {
        // display reports six columns, one row per playback.
        ColumnInfo.Builder columnInfoBuilder = new ColumnInfo.Builder();
        List<ColumnInfo> columnInfo = new ArrayList<>();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_PATH)
            .withType(ColumnType.STRING)
            .build());
        // The builder is reused, so it is reset between columns and no setting carries into the
        // next one.
        columnInfoBuilder.reset();

        // Marks this column as the value to pass back as the identifier parameter when acting on a
        // row.
        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_PLAYBACK_IDENTIFIER)
            .withType(ColumnType.LONG)
            .withUniqueIdentifierParameter(PARAMETER_IDENTIFIER)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_STATUS)
            .withType(ColumnType.STRING)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_START_TIME)
            .withType(ColumnType.TIMESTAMP)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_TUPLES_PROCESSED)
            .withType(ColumnType.LONG)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_TUPLES_RATE)
            .withType(ColumnType.DOUBLE)
            .build());

        setColumns(columnInfo);

        // With no identifier, every Playback in the extent is listed; an empty extent yields a
        // table with no rows.
        if (identifier == null) {
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                addRow(new String[] {
                    playback.getContainerName(),
                    Long.toString(playback.getIdentifier()),
                    playback.getStatus(),
                    DATE_FORMAT.format(new Date(playback.getStartTime())),
                    playback.getTuplesProcessed() + "",
                    playback.getTupleRate() + ""
                });
            }
        }
        else {
            // An unknown identifier fails the command after the columns are set but before any row
            // is added.
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                    MessageFormat.format(
                        AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                        identifier));
                return;
            }

            addRow(new String[] {
                playback.getContainerName(),
                Long.toString(playback.getIdentifier()),
                playback.getStatus(),
                DATE_FORMAT.format(new Date(playback.getStartTime())),
                playback.getTuplesProcessed() + "",
                playback.getTupleRate() + ""
            });
        }
        commandComplete();
    }

    @Command(
        description = "Stop playback")
    public void stop(
        @Parameter(
            name = PARAMETER_IDENTIFIER,
            description = "Playback identifier - default all")
        Long identifier)
    {
        // Stopping also deletes the Playback, so a stopped playback no longer appears in display
        // and its identifier is no longer found.
        if (identifier == null) {
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                playback.stop();
                ManagedObject.delete(playback);
            }
        }
        else {
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                    MessageFormat.format(
                        AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                        identifier));
                return;
            }

            playback.stop();
            ManagedObject.delete(playback);
        }

        commandComplete();
    }

    @Command(
        description = "Pause playback")
    public void pause(
        @Parameter(
            name = PARAMETER_IDENTIFIER,
            description = "Playback identifier - default all")
        Long identifier)
    {
        // Without an identifier, each playback is tried on its own; one in the wrong state does
        // not prevent the others from being paused.
        if (identifier == null) {
            StringBuilder sb = new StringBuilder();
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                // Only a playback whose status string equals the runner's RUNNING string can be
                // paused; any other status adds one message naming the operation, identifier and
                // current status.
                if (playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusString())) {
                    playback.pause();
                } else {
                    sb.append(MessageFormat.format(
                            AdministrationMessageBundles.PLAYBACK_STATUS_CHANGE_ERROR,
                            AbstractFeedSimRunner.FeedSimulationOperation.PAUSE.getStatusString(), playback.getIdentifier(), playback.getStatus()));
                    sb.append(" ");
                }
            }
            // trim drops the trailing space after the last message. For example, with one running
            // and one paused playback, the first is paused and the command fails with the single
            // message for the second.
            String errorMessage = sb.toString().trim();
            if (!errorMessage.isEmpty()) {
                commandFailed(errorMessage);
            }
        }
        else {
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                        MessageFormat.format(
                                AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                                identifier));
                return;
            }

            // With an identifier, a playback that is not running fails the command and is left
            // unchanged.
            if (!playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusString())) {
                commandFailed(
                        MessageFormat.format(
                                AdministrationMessageBundles.PLAYBACK_STATUS_CHANGE_ERROR,
                                AbstractFeedSimRunner.FeedSimulationOperation.PAUSE.getStatusString(), identifier, playback.getStatus()));
                return;
            }
            playback.pause();
        }
        commandComplete();
    }

    @Command(
            description = "Resume playback")
    public void resume(
            @Parameter(
                    name = PARAMETER_IDENTIFIER,
                    description = "Playback identifier - default all")
                    Long identifier)
    {
        // Mirrors pause: only playbacks in the PAUSED state are resumed, and every other status
        // adds a message.
        if (identifier == null) {
            StringBuilder sb = new StringBuilder();
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                if (playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusString())) {
                    playback.resume();
                } else {
                    sb.append(MessageFormat.format(
                            AdministrationMessageBundles.PLAYBACK_STATUS_CHANGE_ERROR,
                            AbstractFeedSimRunner.FeedSimulationOperation.RESUME.getStatusString(), playback.getIdentifier(), playback.getStatus()));
                    sb.append(" ");
                }
            }
            // An empty string means every playback was paused and has been resumed, or that there
            // were none.
            String errorMessage = sb.toString().trim();
            if (!errorMessage.isEmpty()) {
                commandFailed(errorMessage);
            }
        }
        else {
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                        MessageFormat.format(
                                AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                                identifier));
                return;
            }

            // The single-playback form likewise requires PAUSED and leaves any other state
            // unchanged.
            if (!playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.PAUSED.getStatusString())) {
                commandFailed(
                        MessageFormat.format(
                                AdministrationMessageBundles.PLAYBACK_STATUS_CHANGE_ERROR,
                                AbstractFeedSimRunner.FeedSimulationOperation.RESUME.getStatusString(), identifier, playback.getStatus()));
                return;
            }
            playback.resume();
        }
        commandComplete();
    }

    @Command(
        description = "Set tuple rate on a running playback.")
    public void set(
        @Parameter(
            name = PARAMETER_IDENTIFIER,
            description = "Playback identifier - default all")
        Long identifier,
        @Parameter(
            name = PARAMETER_RATE_PER_SECOND,
            description = "New tuple rate, apply to all simulation stream in "
                          + "this playback and override the ones defined "
                          + "in sbfs file")
        Double ratepersecond,
        @Parameter(
            name = PARAMETER_AS_FAST_AS_POSSIBLE,
            description = "Set to true to enable as fast as possible, or "
                          + "false to disable")
        Boolean asfastaspossible)
    {
        // At least one of the two changes must be given; asfastaspossible=false counts as given.
        if (ratepersecond == null && asfastaspossible == null) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_UNSET_ERROR,
                PARAMETER_AS_FAST_AS_POSSIBLE, PARAMETER_RATE_PER_SECOND));
            return;
        }

        // Zero is rejected along with negative rates, using the same negative-value message.
        if (ratepersecond != null && ratepersecond <= 0.0) {
            commandFailed(MessageFormat.format(
                AdministrationMessageBundles.PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR,
                PARAMETER_RATE_PER_SECOND));
            return;
        }

        // Without an identifier, the change goes to every playback in the extent, whatever its
        // status.
        if (identifier == null) {
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                // Each change is applied only when its parameter was given, so setting the rate
                // leaves the as-fast-as-possible flag as it was, and the other way round.
                if (ratepersecond != null) {
                    playback.setTupleRate(ratepersecond);
                }

                if (asfastaspossible != null) {
                    playback.setAsFastAsPossible(asfastaspossible);
                }
            }
        }
        else {
            // An unknown identifier fails the command before anything is changed.
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                    MessageFormat.format(
                        AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                        identifier));
                return;
            }

            if (ratepersecond != null) {
                playback.setTupleRate(ratepersecond);
            }

            if (asfastaspossible != null) {
                playback.setAsFastAsPossible(asfastaspossible);
            }
        }
        commandComplete();
    }

    @Command(
        description =
            "Wait for playback to complete. Once complete, the playback is "
            + "displayed and stopped.")
    public void wait(
        @Parameter(
            name = PARAMETER_IDENTIFIER,
            description = "Playback identifier - default all")
        Long identifier)
    {
        // wait reports five columns: the same as display but without the container path.
        ColumnInfo.Builder columnInfoBuilder = new ColumnInfo.Builder();
        List<ColumnInfo> columnInfo = new ArrayList<>();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_PLAYBACK_IDENTIFIER)
            .withType(ColumnType.LONG)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_STATUS)
            .withType(ColumnType.STRING)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_START_TIME)
            .withType(ColumnType.TIMESTAMP)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_TUPLES_PROCESSED)
            .withType(ColumnType.LONG)
            .build());
        columnInfoBuilder.reset();

        columnInfo.add(columnInfoBuilder
            .withName(COLUMN_TUPLES_RATE)
            .withType(ColumnType.DOUBLE)
            .build());
        columnInfoBuilder.reset();

        setColumns(columnInfo);

        // The first pass blocks, one playback after another, until none is RUNNING. A paused
        // playback counts as not running and does not hold the wait.
        if (identifier == null) {
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                while (playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusString())) {
                    try {
                        // Polls at the runner's default interval; an interrupt is swallowed and
                        // the loop keeps polling.
                        Thread.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            // The second pass reports each playback's final state, then stops it. Unlike the stop
            // command, it leaves the Playback object in the extent, so it can still be displayed.
            for (Playback playback : ManagedObject.extent(Playback.class)) {
                addRow(new String[] {
                    Long.toString(playback.getIdentifier()),
                    playback.getStatus(),
                    DATE_FORMAT.format(new Date(playback.getStartTime())),
                    playback.getTuplesProcessed() + "",
                    playback.getTupleRate() + ""
                });
                playback.stop();
            }
        }
        else {
            Playback playback = Playback.get(identifier);
            if (playback == null) {
                commandFailed(
                    MessageFormat.format(
                        AdministrationMessageBundles.PLAYBACK_IDENTIFIER_ERROR,
                        identifier));
                return;
            }

            // Blocks the command until this playback leaves RUNNING, and retries the sleep after
            // an interrupt.
            while (playback.getStatus().equals(AbstractFeedSimRunner.FeedSimulationStatus.RUNNING.getStatusString())) {
                try {
                    Thread.sleep(AbstractFeedSimRunner.DEFAULT_THREAD_WAITING_TIME_MS);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            addRow(new String[] {
                Long.toString(playback.getIdentifier()),
                playback.getStatus(),
                DATE_FORMAT.format(new Date(playback.getStartTime())),
                playback.getTuplesProcessed() + "",
                (playback.getTupleRate() == 0.0 ? "" : playback.getTupleRate() + "")
            });
            // Stopped but not deleted, as in the form without an identifier.
            playback.stop();
        }
        commandComplete();
    }

    // Called back by a Playback that received this target in start; it fails the current command
    // with the given text.
    public void error(String error) {
        commandFailed(error);
    }
}
