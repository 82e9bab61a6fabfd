/*
 * Gathers the method call arguments met while the inherited traversal walks an argument tree, in
 * the order it reaches them.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;

import java.util.ArrayList;
import java.util.List;

public class MethodCallArgumentCollector extends ArgumentTraverserVisitor {

  private List<MethodCallArgument> _methodCalls = new ArrayList<>();

  public MethodCallArgumentCollector() {
  }

  public List<MethodCallArgument> getMethodCalls() {
    // Returns the live list, not a copy; visiting several trees with one instance adds all their
    // calls to it.
    return this._methodCalls;
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument methodCallArg) {
    // Inherited handling runs first, so calls it reaches inside this one are added before this
    // call.
    super.visitMethodCallArgument(methodCallArg);
    this._methodCalls.add(methodCallArg);
  }

}
