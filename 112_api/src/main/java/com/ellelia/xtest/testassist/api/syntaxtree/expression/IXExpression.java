package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

/**
 * The Interface IXExpression.
 * 
 * 
 */
public interface IXExpression
  extends IXSyntaxTreeNode
{

  /**
   * Gets the neutral model type for this expression. This may be null if no
   * corresponding type was found for this expression in the program.
   * 
   * @return the model type
   */
  IModelType getModelType();

}
