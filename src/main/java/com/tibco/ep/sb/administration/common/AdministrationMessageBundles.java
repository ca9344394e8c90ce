package com.tibco.ep.sb.administration.common;

/**
 * MessageFormat patterns of the messages that the administration targets fail their commands with.
 */
public final class AdministrationMessageBundles {

    // {0}: the parameter's name
    public static final String PLAYBACK_PARAMETER_NEGATIVE_VALUE_ERROR =
        "Parameter {0} must be greater than zero";

    // {0}: the data source; {1}: the name of the parameter that uploads one
    public static final String PLAYBACK_INVALID_FILE_ERROR =
        "Datasource ''{0}'' was not found on the server - use the {1} parameter to upload";

    // {0}: the engine's name
    public static final String CONTAINER_NOT_FOUND_ERROR =
        "No container matches the path on engine {0}";

    // {0}: the playback identifier
    public static final String PLAYBACK_IDENTIFIER_ERROR =
        "No playback with identifier {0}";

    // {0}: the operation; {1}: the playback identifier; {2}: its status
    public static final String PLAYBACK_STATUS_CHANGE_ERROR =
        "Cannot {0} playback {1}: its status is {2}";

    // {0}, {1}: the names of the two parameters
    public static final String PLAYBACK_PARAMETER_UNSET_ERROR =
        "Parameter {0} or {1} must be set";

    private AdministrationMessageBundles()
    {
    }
}
