/*
 * Static entry points that convert an expression into an IArgument by building a fresh creator for
 * each call. The three-argument form substitutes the given constructor text for a top-level
 * allocation. Nested subexpressions always come back through the two-argument form.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.precondition.provider.MethodCallArgumentStack;

public class UArgumentCreator {

  /**
   * Creates instance of IArgument
   * @param expression expression of CFG
   * @return instance of IArgument
   */
  public static IArgument createArgument(IExpression expression,
      MethodCallArgumentStack methodStack) {
    return new ArgumentCreator(expression, methodStack).createArgument();
  }
  
  public static IArgument createArgument(IExpression expression,
      MethodCallArgumentStack methodStack, String sConstructorPresentation) {
    return new ArgumentCreatorWithConstructorPresentation(expression, methodStack, 
        sConstructorPresentation).createArgument();
  }
  
}
