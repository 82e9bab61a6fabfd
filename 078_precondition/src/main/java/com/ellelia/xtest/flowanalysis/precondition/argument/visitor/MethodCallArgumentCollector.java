/*
 * Gathers each MethodCallArgument the traversal reaches into a list, read with getMethodCalls
 * after the tree has accepted this visitor.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;

import java.util.ArrayList;
import java.util.List;

/**
 * Traverses the Argument hierarchy and collects MethodCallArguments.
 */
public class MethodCallArgumentCollector extends ArgumentTraverserVisitor {

  private List<MethodCallArgument> _methodCalls;

  public MethodCallArgumentCollector() {
    _methodCalls = new ArrayList<MethodCallArgument>();
  }

  public List<MethodCallArgument> getMethodCalls() {
    return _methodCalls;
  }

  @Override
  public void visitMethodCallArgument( MethodCallArgument mca ) {
    // Calls super first, so any method calls reached while super handles this one land in the list
    // before it.
    super.visitMethodCallArgument( mca );
    _methodCalls.add( mca );
  }

}
