package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IAttributedTestableInput;

import java.io.File;

/**
 * File scope used to hold a single coverage log file 
 */
public interface ICoverageLogScope extends IAttributedTestableInput {
  /**
   * Returns the coverage log file for this scope item 
   */
  public File getCoverageLog();
}
