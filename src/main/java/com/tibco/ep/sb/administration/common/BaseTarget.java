package com.tibco.ep.sb.administration.common;

import com.kabira.platform.management.Target;

/**
 * The base of the administration targets: a management target whose command results are
 * columns, rows and a completion or failure.
 */
public abstract class BaseTarget extends Target {
}
