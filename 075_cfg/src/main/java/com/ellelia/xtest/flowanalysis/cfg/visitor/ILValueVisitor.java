package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Receives lvalues children first; the two sides of a pointer dereference are not passed in.
 */
public interface ILValueVisitor {
  /**
   * Method is called in bottom-up traversal order.
   * It doesn't visits left and right parts of an pointer dereference lvalues.
   * @param lvalueElement
   */
  public void visit(ILValue lvalueElement);
}
