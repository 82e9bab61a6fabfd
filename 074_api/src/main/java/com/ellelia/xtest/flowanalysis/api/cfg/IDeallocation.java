package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Control flow element representing released reference to some object.
 * Instances of this CFE type are added at the end of flow paths that
 * release reference to some object (<code>= null</code>, for example).
 * Analyses operating on CFG paths can track those objects and report
 * events happening after reference to object has been released.
 */
public interface IDeallocation extends ISimpleFlowElement, IPathElement {
  /**
   * Returns {@code ITyped} representing object to be deallocated
   * (reference to the object is being released).
   */
  public ITyped getDeallocatedObject();
}
