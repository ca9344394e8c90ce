// Stand-in for the node platform's annotation of a target's command.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    String description();
}
