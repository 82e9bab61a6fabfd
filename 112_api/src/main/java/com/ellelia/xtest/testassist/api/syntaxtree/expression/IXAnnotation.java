package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.IXExtendedModifier;

/**
 * The Interface IXAnnotation.
 * 
 * 
 */
public interface IXAnnotation
  extends IXExpression, IXExtendedModifier
{
  /**
   * Gets the type name.
   * 
   * @return the type name
   */
  IXName getTypeName();
}
