/*
 * A creator that builds allocation arguments from caller-supplied constructor text instead of the
 * default "TypeName()", and inherits all other conversions. Subexpressions are still converted by
 * plain creators, so the text only applies when the wrapped expression itself is an allocation.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.precondition.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.provider.MethodCallArgumentStack;

public class ArgumentCreatorWithConstructorPresentation extends ArgumentCreator{

  private String _sConstructorPresentation;

  public ArgumentCreatorWithConstructorPresentation(IExpression expression, 
      MethodCallArgumentStack methodStack, String sConstructorPresentation) {
    super(expression, methodStack);
    _sConstructorPresentation = sConstructorPresentation;
  }

  @Override
  protected IArgument createArgument(AllocationExpression allocationExpression) {
    return createAllocationExpressionArgument(allocationExpression, _sConstructorPresentation);
  }

}
