/*
 * Redeclares the inherited source location accessor so that scope starts must provide it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface IScopeStart extends IScopeBoundary {
    @Override
    SourceLocation getSourceLocation();
}
