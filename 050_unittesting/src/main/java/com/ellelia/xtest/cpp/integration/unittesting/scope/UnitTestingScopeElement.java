package com.ellelia.xtest.cpp.integration.unittesting.scope;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

/**
 * A unit testing execution log file in the scope.
 */
public class UnitTestingScopeElement implements ITestableInput {

  private final File _file;

  /**
   * The file is not checked here; UtlogFileReader only adds paths that name an existing file.
   */
  public UnitTestingScopeElement( File file ) {
    _file = file;
  }

  public File getFileLocation() {
    return _file;
  }

  @Override
  public String getName() {
    return _file.getName();
  }
}
