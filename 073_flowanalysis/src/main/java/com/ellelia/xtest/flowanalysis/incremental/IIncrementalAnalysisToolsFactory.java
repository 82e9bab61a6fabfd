/*
 * Declares a factory that supplies a cache directory for each testable input and creates new
 * repository groups.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

public interface IIncrementalAnalysisToolsFactory
{
  File getPerFileCacheDir(ITestableInput testableInput_);

  RepositoryGroup createRepositoryGroup();
}
