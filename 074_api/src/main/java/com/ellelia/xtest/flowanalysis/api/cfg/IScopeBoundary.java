/*
 * A simple flow step on a path tied to a visibility scope; scope start and scope end both extend
 * it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface IScopeBoundary extends ISimpleFlowElement, IPathElement {
    VariableVisibilityScope getScope();
}
