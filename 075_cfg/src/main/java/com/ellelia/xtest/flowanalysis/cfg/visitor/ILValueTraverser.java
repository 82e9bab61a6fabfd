package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

/**
 * Walks the lvalues of a path element so a visitor sees subparts before the enclosing lvalue.
 */
public interface ILValueTraverser {
  
  /**
   * Visits lvalue expressions in post-order traversal.
   * Composite LValues are split into subLValues. ILValue node and all LValue nodes from the subtree under it
   * will be traversed.
   * @param pathElement
   * @param visitor
   */
  public void traverse(IPathElement pathElement, ILValueVisitor visitor);
  
}
