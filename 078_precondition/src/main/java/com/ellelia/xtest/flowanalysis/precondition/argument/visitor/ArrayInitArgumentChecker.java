/*
 * Reports whether an argument tree holds an array initializer, read through foundArrayInitArgument
 * after the tree has accepted this visitor. For method calls it bypasses the superclass handling
 * and visits only the call's target object.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;

public class ArrayInitArgumentChecker extends ArgumentTraverserVisitor {

  private boolean _bFoundArrayInitArgument;

  public ArrayInitArgumentChecker() {}

  public boolean foundArrayInitArgument() {
    return _bFoundArrayInitArgument;
  }

  @Override
  public void visitArrayInitArgument( ArrayInitArgument argument ) {
    super.visitArrayInitArgument( argument );
    // The flag is never cleared, so reusing one checker across trees keeps an earlier hit.
    _bFoundArrayInitArgument = true;
  }

  @Override
  public void visitMethodCallArgument( MethodCallArgument argument ) {
    TypedArgument targetObjArg = argument.getParent();
    if( null != targetObjArg ) {
      targetObjArg.accept( this );
    }
  }

}
