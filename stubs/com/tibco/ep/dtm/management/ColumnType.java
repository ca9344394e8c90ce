// Stand-in for the node platform's types of a result column.
package com.tibco.ep.dtm.management;

public enum ColumnType {
    STRING,
    LONG,
    DOUBLE,
    TIMESTAMP
}
