package com.tibco.ep.sb.administration.common;

/**
 * A target found on an engine by Engine.findTargets.
 */
public class Result {
    public final String containerName;

    Result(
        String containerName)
    {
        this.containerName = containerName;
    }
}
