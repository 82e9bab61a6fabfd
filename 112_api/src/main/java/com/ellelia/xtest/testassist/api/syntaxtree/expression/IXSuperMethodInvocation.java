package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

import java.util.List;

/**
 * The Interface IXSuperMethodInvocation.
 * 
 * 
 */
public interface IXSuperMethodInvocation
  extends IXExpression
{

  /**
   * Gets the method being invoked.
   * 
   * @return the method being invoked
   */
  IModelMethod getModelMethodInvoked();

  /**
   * Gets the arguments being passed into the method.
   * 
   * @return the arguments passed into the method
   */
  List<IXExpression> getArguments();

}
