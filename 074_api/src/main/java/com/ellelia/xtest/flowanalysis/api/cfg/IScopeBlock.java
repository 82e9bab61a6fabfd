/*
 * A try block that also reports the variable visibility scope it is tied to.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface IScopeBlock extends ITryBlock {
    VariableVisibilityScope getScope();
}
