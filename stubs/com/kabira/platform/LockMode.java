// Stand-in for the node platform's lock modes: the managed objects here take no locks.
package com.kabira.platform;

public enum LockMode {
    NOLOCK
}
