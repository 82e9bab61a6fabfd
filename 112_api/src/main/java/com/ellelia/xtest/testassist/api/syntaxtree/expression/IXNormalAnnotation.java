package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.IXMemberValuePair;

import java.util.List;

/**
 * The Interface IXNormalAnnotation.
 * 
 * 
 */
public interface IXNormalAnnotation
  extends IXAnnotation
{

  /**
   * Gets the IXMemberValuePair objects that contains all values of 
   * this annotation.
   * @return the list of values
   */
  List<IXMemberValuePair> getValues();
}
