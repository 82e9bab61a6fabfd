package com.ellelia.xtest.cpp.integration.desktop;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;

/**
 * A set of helper methods to be used throughout the Cpp{Test|Lint} Desktop
 */
public class DesktopUtil {

  /**
   * @return String representation of testable input
   */
  public static String getStringRepresentation( IFileTestableInput inputEntity ) {

    // Project inputs are written as project path, '/', project-relative path; any other file input
    // falls back to its absolute file location.
    if( inputEntity instanceof IProjectFileTestableInput ) {
      return ((IProjectFileTestableInput)inputEntity).getProjectPath() + '/'
        + ((IProjectFileTestableInput)inputEntity).getProjectRelativePath();
    }

    // The input must not be null, since this dereferences it for its file location.
    return inputEntity.getFileLocation().getAbsolutePath();
  }
}
