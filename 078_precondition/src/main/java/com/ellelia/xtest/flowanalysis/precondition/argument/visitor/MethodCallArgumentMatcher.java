/*
 * Tells whether a given IMethodCall occurs in an argument tree, as the call behind a
 * MethodCallArgument or as the constructor call of an AllocationArgument, compared with equals.
 * The result is sticky: once match() is true, later visits skip the comparison.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;

/**
 * Traverses the Argument hierarchy and see if any of the methodCalls match
 */
public class MethodCallArgumentMatcher extends ArgumentTraverserVisitor {
  private IMethodCall _methodCall;
  private boolean _match;

  public MethodCallArgumentMatcher( IMethodCall methodCall ) {
    _methodCall = methodCall;
  }

  public boolean match() {
    return _match;
  }

  private void setMatch( IMethodCall methodCall ) {
    // With a null target call nothing is compared, so match() stays false.
    if( null != _methodCall ) {
      _match = _methodCall.equals( methodCall );
    }
  }

  //
  // Part of the Visitor pattern.
  //
  @Override
  public void visitMethodCallArgument( MethodCallArgument argument ) {
    super.visitMethodCallArgument( argument );

    if( !_match ) {
      IMethodCall methodCall = argument.getMethodCall();
      setMatch( methodCall );
    }
  }

  @Override
  public void visitAllocationArgument( AllocationArgument argument ) {

    if( !_match ) {
      IMethodCall methodCall = argument.getCtorMethodCall();
      setMatch( methodCall );
    }
  }

}
