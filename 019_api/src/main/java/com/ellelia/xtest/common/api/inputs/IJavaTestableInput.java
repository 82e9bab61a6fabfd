package com.ellelia.xtest.common.api.inputs;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;

/**
 * Represents single Java file. Besides general file information returned by {@link IProjectFileTestableInput}
 * implementation it also provides the class names and the compilation data needed to compile
 * the java source.
 */

public interface IJavaTestableInput extends IProjectFileTestableInput
{

  /**
   * The settings needed to compile this file, including paths, encoding and source level.
   */
  ICompilationData getCompilationData();

  /**
   * Returns Java qualified class name. 
   * @return full java class name, including full path and package names
   */
  String getQualifiedName();

  /**
   * Returns Java simple class name.
   * @return simple class name
   */
  String getSimpleName();

}
