// Stand-in for the node platform's key field annotation: the key field a constructor parameter
// sets.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyField {
    String fieldName();
}
