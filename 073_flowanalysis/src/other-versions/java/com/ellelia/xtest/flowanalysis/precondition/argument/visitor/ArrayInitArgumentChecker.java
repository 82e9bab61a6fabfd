/*
 * Reports whether an array initializer shows up in an argument tree, using the traversal inherited
 * from its parent visitor and setting a flag when an array init argument is reached. For method
 * call arguments only the target object is checked, not the inherited handling for calls.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;

public class ArrayInitArgumentChecker extends ArgumentTraverserVisitor {

  /**
   * Starts false and is never cleared, so one checker instance reports true for all later trees
   * once any tree had an array init.
   */
  private boolean _bFoundArrayInitArgument;

  public ArrayInitArgumentChecker() {
  }

  public boolean foundArrayInitArgument() {
    return this._bFoundArrayInitArgument;
  }

  @Override
  public void visitArrayInitArgument(ArrayInitArgument arg) {
    super.visitArrayInitArgument(arg);
    this._bFoundArrayInitArgument = true;
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument mcArg) {
    // The inherited method call handling is replaced: only the call's target (its parent) is
    // visited, and a call with no target contributes nothing.
    TypedArgument targetObjArg = mcArg.getParent();
    if (null != targetObjArg) {
      targetObjArg.accept(this);
    }
  }
}
