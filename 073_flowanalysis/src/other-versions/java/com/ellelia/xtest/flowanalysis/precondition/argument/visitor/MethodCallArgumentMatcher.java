/*
 * Tells whether an argument tree refers to a given method call, either as a method call argument
 * or as the constructor call of an allocation. The traversal is inherited, and each visited call
 * is compared by equals until one matches.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;

public class MethodCallArgumentMatcher extends ArgumentTraverserVisitor {

  private IMethodCall  _methodCall;
  private boolean      _match;

  public MethodCallArgumentMatcher( IMethodCall methodCall) {
    this._methodCall = methodCall;
  }
  
  public boolean match() {
    return this._match;
  }

  /**
   * With a null target call nothing is ever compared, so match() stays false.
   */
  private void setMatch( IMethodCall methodCall) {
  if ( null != this._methodCall) {
    this._match = this._methodCall.equals( methodCall);
  }
}
  
  @Override
  public void visitMethodCallArgument( MethodCallArgument arg) {
    super.visitMethodCallArgument(arg);
    // Once a match is found later calls are skipped, so the result can only go from false to true.
    if ( ! this._match ) {
      IMethodCall methodCall = arg.getMethodCall();
      setMatch( methodCall);
    }
  }

  @Override
  public void visitAllocationArgument(AllocationArgument allocArg) {
    // Allocation arguments are compared through their constructor call, so new X() matches the
    // ctor call of X; the allocation's own children are not visited here.
    if ( ! this._match ) {
      IMethodCall methodCall = allocArg.getCtorMethodCall();
      setMatch( methodCall);
    }
  }

  }
