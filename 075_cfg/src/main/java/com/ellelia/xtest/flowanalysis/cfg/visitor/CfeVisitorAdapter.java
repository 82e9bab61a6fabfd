/*
 * Gives method-call elements an empty default, so subclasses of ControlFlowVisitorAdapter also
 * satisfy ICfgElementVisitor.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

public class CfeVisitorAdapter extends ControlFlowVisitorAdapter implements ICfgElementVisitor {

  @Override
  public void visit(IMethodCall methodCall) {
    // intentionally empty
  }

}
