package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.IXExtendedModifier;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclaration;

import java.util.List;

/**
 * The Interface IXVariableDeclarationExpression.
 * 
 * 
 */
public interface IXVariableDeclarationExpression
  extends IXExpression
{

  /**
   * Gets the type.
   * 
   * @return the type
   */
  IXType getType();

  /**
   * Get the type modifiers as a bitfield.
   * 
   * @return the modifiers
   */
  int getModifiers();

  /**
   * Gets the fragments.
   * 
   * @return the fragments
   */
  List<IXVariableDeclaration> getFragments();

  /**
   * Gets the extended modifiers.
   * 
   * @return the extended modifiers
   */
  List<IXExtendedModifier> getExtendedModifiers();

}
