package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

/**
 * Argument that applies the unary minus operator to an inner variable description. Presentation,
 * equality and containment are inherited from UnaryOperatorArgument. This class fixes the operator
 * and provides cloning and visitor dispatch.
 */
public class MinusUnaryOperatorArgument extends UnaryOperatorArgument {

  /**
   * Constructor
   * @param argument is inner argument
   */
  public MinusUnaryOperatorArgument( VariableDescriptionArgument argument ) {
    super( argument );
  }

  @Override
  protected UnaryOperator getUnaryOperator() {
    return UnaryOperator.MINUS;
  }

  @Override
  public MinusUnaryOperatorArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
    // Wraps the clone of the inner argument, obtained through the shared clones map, in a new
    // minus argument.
    return new MinusUnaryOperatorArgument( UDeepCloning.getClone( clones, _argument ) );
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    // Double dispatch: the visitor receives this instance through its minus-specific callback.
    visitor.visitMinusUnaryOperatorArgument( this );
  }

}
