// Stand-in for the node platform's kinds of entity that a target manages.
package com.kabira.platform.management;

public enum ManagedEntity {
    STREAMS
}
