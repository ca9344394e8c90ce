// Stand-in for the engine's kinds of entity that a target can be.
package com.streambase.sb;

public enum EntityType {
    CONTAINER
}
