package com.ellelia.jtest.context.api;

/**
 * A java source file.
 */
public interface IJavaFile extends IBaseJvmFile {

  /**
   * @return the package of the source file
   */
  String getNamespace();
}
