/*
 * Do loop statement node that pairs its body statement with the loop condition expression.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXDoStatement extends IXStatement {

  IXStatement getBody();

  IXExpression getExpression();

}
