package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IAttributedTestableInput;

import java.io.File;

/**
 * File scope used to hold a single coverage map file 
 */
public interface ICoverageMapScope extends IAttributedTestableInput {
  /**
   * Returns the map file for this scope item 
   */
  public File getMapFile();
}
