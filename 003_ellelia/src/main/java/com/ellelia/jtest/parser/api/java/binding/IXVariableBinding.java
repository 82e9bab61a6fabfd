package com.ellelia.jtest.parser.api.java.binding;

import com.ellelia.jtest.parser.api.exception.BigFileException;
import com.ellelia.jtest.parser.api.exception.ParseException;
import com.ellelia.jtest.parser.api.java.IXVariableDeclaration;

/**
 * A resolved field, parameter or local variable.
 */
public interface IXVariableBinding extends IXBinding {

  IXTypeBinding getDeclaringClass();

  IXTypeBinding getType();

  /**
   * @return the declaration of the variable, or <code>null</code>
   * @throws ParseException if the declaring source cannot be parsed
   * @throws BigFileException if the declaring source is too big to be parsed
   */
  IXVariableDeclaration getVariableDeclaration() throws ParseException, BigFileException;

  /**
   * Enum constants are fields too; check this before treating one as a plain field.
   */
  boolean isEnumConstant();
}
