package com.tibco.ep.sb.administration.common;

/**
 * A failure of a target's command, with the message the command fails with. Unchecked, so that
 * commands call the playback operations without try or throws.
 */
public class TargetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TargetException(
        String message)
    {
        super(message);
    }
}
