package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXQualifiedName.
 * 
 * 
 */
public interface IXQualifiedName
  extends IXName
{

  /**
   * Gets the name which identifies the package or enclosing class of which the
   * name is a member.
   * 
   * @return the qualifier
   */
  IXName getQualifier();

  /**
   * Gets the name object for the name itself.
   * 
   * @return the name
   */
  IXSimpleName getName();
}
