/*
 * Points a test at a whole source file: the input wraps the file, and the source range is built
 * from zero on every call.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.testcases.api.ITestLocation;

import java.io.File;

public class SelenicTestLocation implements ITestLocation {

  ITestableInput input;

  public SelenicTestLocation(File file) {
    input = new FileTestableInput(file);
  }

  @Override
  public ITestableInput getInput() {
    return input;
  }

  @Override
  public ISourceRange getSourceRange() {
    return new SourceRange(0);
  }

}
