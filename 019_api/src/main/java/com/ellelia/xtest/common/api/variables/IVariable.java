/*
 * Describes a single variable: its name, description and example, and whether its case is ignored.
 */
package com.ellelia.xtest.common.api.variables;

public interface IVariable {

    public String getName();

    public String getDescription();

    public String getExample();

    public boolean isIgnoreCase();

}
