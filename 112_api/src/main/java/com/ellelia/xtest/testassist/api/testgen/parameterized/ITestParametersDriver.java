package com.ellelia.xtest.testassist.api.testgen.parameterized;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

import java.util.List;

/**
 * Implemented by framework providers to add data sets.
 */
public interface ITestParametersDriver {

  /**
   * Add generated data sets to the given list of parameter rows.
   */
  void addParameters( List<TestParametersRow> parameters, boolean isFirst, IProgressMonitor monitor )
      throws TestCreatorException;
}
