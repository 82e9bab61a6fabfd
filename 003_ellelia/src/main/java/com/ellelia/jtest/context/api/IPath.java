package com.ellelia.jtest.context.api;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * A classpath entry (a jar, jmod or a folder).
 */
public interface IPath extends ITestableInput {

  /**
   * @return the path in the form of the operating system
   */
  String toOsString();
}
