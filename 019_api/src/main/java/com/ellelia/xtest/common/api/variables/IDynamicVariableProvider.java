package com.ellelia.xtest.common.api.variables;

public interface IDynamicVariableProvider {

    String getVariableName();

    /**
     * Resolver that computes this variable's value when it is referenced.
     */
    IDynamicVariableResolver getResolver();

    /**
     * @return A short text describing what the variable does.
     */
    String getDescription();

    /**
     * @return An example use of the variable (e.g. what a reference to it looks like)
     */
    String getExampleUsage();

}
