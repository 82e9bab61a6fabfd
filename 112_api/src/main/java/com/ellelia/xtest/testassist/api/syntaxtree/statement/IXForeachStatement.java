/*
 * Enhanced for loop node that joins the loop variable declaration, the expression being iterated
 * over, and the body statement run for each element.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXSingleVariableDeclaration;

public interface IXForeachStatement extends IXStatement {
  IXSingleVariableDeclaration getParameter();

  IXExpression getExpression();

  IXStatement getBody();
}
