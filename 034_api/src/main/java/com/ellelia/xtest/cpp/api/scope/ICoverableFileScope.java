package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.File;
import java.util.Collection;

/**
 * Files involved in a coverage result.
 */
public interface ICoverableFileScope extends IFileTestableInput {
  /**
   * Adds a coverage map file for static results mapping 
   */
  public void addStaticCoverageMapFile(File mapFile);
  
  /**
   * Returns the coverage map files for static results mapping
   */
  public Collection<File> getStaticCoverageMapFiles();
}
