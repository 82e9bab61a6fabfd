/*
 * Argument that applies the address-of unary operator to an inner variable description.
 * Presentation, equality, containment and the other shared behaviour come from
 * UnaryOperatorArgument. This class supplies only the operator, a deep clone and the visitor
 * callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class AddressOfArgument extends UnaryOperatorArgument {

  /**
   * Constructor
   * @param argument is inner argument
   */
  public AddressOfArgument( VariableDescriptionArgument argument ) {
    super( argument );
  }

  @Override
  protected UnaryOperator getUnaryOperator() {
    return UnaryOperator.ADDRESS;
  }

  @Override
  public AddressOfArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
    // Builds a new wrapper around the inner argument's clone, fetched through the shared clones
    // map, instead of copying the field.
    return new AddressOfArgument( UDeepCloning.getClone( clones, _argument ) );
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitAddressOfArgument( this );
  }

}
