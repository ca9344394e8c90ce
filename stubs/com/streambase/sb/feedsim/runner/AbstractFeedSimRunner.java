// Stand-in for the feed simulator's runner base, which can't be had from any registry: the
// statuses, operations and defaults that its callers name.
package com.streambase.sb.feedsim.runner;

public abstract class AbstractFeedSimRunner {

    // How long a caller that polls a simulation's status sleeps between two looks.
    public static final long DEFAULT_THREAD_WAITING_TIME_MS = 100;

    // Whether the tuple buffer is filled before the first tuple is sent, unless a caller sets it.
    public static final boolean DEFAULT_PARENT_FILL_TUPLE_BUFFER = false;

    public enum FeedSimulationStatus {
        RUNNING,
        PAUSED;

        // "Running", "Paused"
        public String getStatusString()
        {
            return name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    public enum FeedSimulationOperation {
        PAUSE,
        RESUME;

        public String getStatusString()
        {
            return name().toLowerCase();
        }
    }
}
