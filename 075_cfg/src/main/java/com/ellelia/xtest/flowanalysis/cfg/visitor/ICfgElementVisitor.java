/*
 * Adds method-call elements to the kinds ICfeVisitor covers.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

public interface ICfgElementVisitor extends ICfeVisitor {
  
  public void visit(IMethodCall methodCall);
  
}
