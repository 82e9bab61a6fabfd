/*
 * Looks up a variable by name and lists the names of all known variables.
 */
package com.ellelia.xtest.common.api.variables;

public interface IVariablesProvider {

    public IVariable getVariable( String name );

    public String[] getVariableNames();

}
