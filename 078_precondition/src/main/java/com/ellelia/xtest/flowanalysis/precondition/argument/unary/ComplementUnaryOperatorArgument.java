/*
 * Argument that applies the complement unary operator to an inner variable description. All shared
 * behaviour lives in UnaryOperatorArgument. This class adds only the operator choice, deep cloning
 * and its visitor callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class ComplementUnaryOperatorArgument extends UnaryOperatorArgument {
  /**
   * Constructor
   * @param argument is inner argument
   */
  public ComplementUnaryOperatorArgument( VariableDescriptionArgument argument ) {
    super( argument );
  }

  @Override
  protected UnaryOperator getUnaryOperator() {
    return UnaryOperator.COMPLEMENT;
  }

  @Override
  public ComplementUnaryOperatorArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The clone wraps a cloned inner argument obtained through the same clones map, so the copy
    // does not share the original's inner argument reference.
    return new ComplementUnaryOperatorArgument(
      UDeepCloning.getClone( clones, _argument ) );
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    // Double dispatch: the visitor receives this instance through its complement-specific
    // callback.
    visitor.visitComplementUnaryOperatorArgument( this );
  }
}
