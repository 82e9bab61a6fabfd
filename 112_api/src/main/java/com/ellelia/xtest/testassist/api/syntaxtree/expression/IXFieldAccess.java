package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelField;

/**
 * The Interface IXFieldAccess.
 * 
 * 
 */
public interface IXFieldAccess
  extends IXExpression
{

  /**
   * Gets the model field being accessed.
   * 
   * @return the neutral field being accessed. This is not <code>null</code>
   */
  IModelField getModelFieldAccessed();

  /**
   * Gets the simple name referring to the field being accessed.
   * 
   * @return the simple name identifying the field being accessed. This is never
   *         <code>null</code>.
   */
  IXSimpleName getName();

  /**
   * Get the expression which evaluates to the object that is having the field
   * accessed.
   * 
   * @return the expression
   */
  IXExpression getExpression();
}
