package com.ellelia.xtest.common.api.input.java;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;

/**
 * Java testable input element.
 */
public interface IJavaTestableInput extends IProjectFileTestableInput {

  /**
   * Returns compilation data for this input.
   */
  public ICompilationData getCompilationData();
  
  /**
   * Returns input's package and simple name.
   */
  public String getQualifiedName();
  
  /**
   * Returns simple name of the class declared in this input.
   */
  public String getSimpleName();
  
}
