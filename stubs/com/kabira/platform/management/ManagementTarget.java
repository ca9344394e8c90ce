// Stand-in for the node platform's annotation of a management target: its name is what
// operators type and what Target registers it under.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManagementTarget {
    String name();

    String description();

    ManagedEntity[] managedEntities();
}
