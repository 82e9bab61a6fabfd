package com.ellelia.xtest.common.path;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

/**
 * Extension of path that keeps the file of the testable used to create the context.
 */
public class TestablePathContext extends SimplePathContext {

  /**
   * Taken from the input when constructed and returned as is by getFile.
   */
  private final File _file;

  /**
   * Construct using the testable's path and its file.
   * @param input The testable input.
   */
  public TestablePathContext( ITestableInput input ) {
    // The path and the file are read from the same input through separate utility calls.
    super( TestableInputUtil.getPath( input ) );
    _file = TestableInputUtil.getFile( input );
  }

  /**
   * Return the file reference for the testable used to create this context.
   * @return The file of the testable.
   */
  public File getFile() {
    return _file;
  }

}
