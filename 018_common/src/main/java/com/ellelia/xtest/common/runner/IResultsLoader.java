package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;
import java.util.List;

/**
 * Abstraction of component displaying analysis results.
 */
public interface IResultsLoader {

  /**
   * Notification invoked before the launch is executed.
   */
  void preLaunch( List<ITestableInput> inputs );

  /**
   * Loads results from the specified file.
   */
  void loadResults( String sResultsId, File resultsFile, boolean bFailOnUnreadableResults, IProgressMonitor monitor );

}
