// Stand-in for the node platform's key annotation: names the fields of a managed class's key.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
    String name();

    String[] fields();

    boolean unique();
}
