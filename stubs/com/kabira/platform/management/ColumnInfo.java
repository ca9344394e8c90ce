// Stand-in for the node platform's column of a command's result.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

public final class ColumnInfo {
    final String name;
    final ColumnType type;
    final String uniqueIdentifierParameter;

    private ColumnInfo(
        Builder builder)
    {
        name = builder.name;
        type = builder.type;
        uniqueIdentifierParameter = builder.uniqueIdentifierParameter;
    }

    public static final class Builder {
        private String name;
        private ColumnType type;
        private String uniqueIdentifierParameter;

        public Builder withName(
            String name)
        {
            this.name = name;
            return this;
        }

        public Builder withType(
            ColumnType type)
        {
            this.type = type;
            return this;
        }

        // The command parameter that takes this column's value to name one row's object.
        public Builder withUniqueIdentifierParameter(
            String parameter)
        {
            uniqueIdentifierParameter = parameter;
            return this;
        }

        public ColumnInfo build()
        {
            return new ColumnInfo(this);
        }

        public void reset()
        {
            name = null;
            type = null;
            uniqueIdentifierParameter = null;
        }
    }
}
