// Stand-in for the node platform's annotation of a command parameter. A parameter with no
// defaultValue has none, which is not the same as a default of "".
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    String description();

    Default[] defaultValue() default {};

    boolean required() default false;
}
