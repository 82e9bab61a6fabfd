package com.ellelia.xtest.cpp.flowanalyzer.language.api;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * A C/C++ function or member function.
 */
public interface ICppModelMethod extends IModelMethod {

  /**
   * Returns the template arguments of a function template instantiation (empty for other
   * functions).
   */
  IModelGeneralType[] getTemplateArguments();

  /**
   * Tells whether the function was declared only by being called (C implicit declaration).
   */
  boolean isImplicitlyDeclared();
}
