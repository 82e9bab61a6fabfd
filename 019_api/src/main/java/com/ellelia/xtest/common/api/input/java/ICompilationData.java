package com.ellelia.xtest.common.api.input.java;

import java.util.List;

/**
 * Provides information of project setting which may affect compiling
 * source code in the project.
 */
public interface ICompilationData {

  /**
   * Returns paths of the folders containing source files.
   */
  public List<String> getSourcepath();
  
  /**
   * Returns paths of the folders containing compiled classes.
   */
  public List<String> getBinarypath();
  
  /**
   * Returns paths of the libraries in the "classpath" against which the project is compiled.
   */
  public List<String> getClasspath();
  
  /**
   * Returns paths of the libraries which build the platform (typically the JRE).
   */
  public List<String> getBootpath();
  
  /**
   * Returns encoding of the source file.
   */
  public String getEncoding();
  
  /**
   * Returns level of Java source which project uses.
   */
  public String getSourcelevel();
  
}
