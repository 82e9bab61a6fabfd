/*
 * Lets a client give the shared code analyzer global and per-source configuration, decide whether
 * it is enabled, and optionally learn when one source's analysis ends.
 */
package com.ellelia.xtest.cpp.api.analyzer;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.util.List;

/*
 * Client extending the shared code analyzer with configuration and notifications.
 */

public interface ISharedCodeAnalyzerClient {

  List<String> getGlobalConfiguration(ITestConfigurationServiceContext serviceContext);
  List<String> getConfigurationForSource(ISourceFileScope file, ITestConfigurationServiceContext serviceContext);
  
  boolean isEnabled(ITestConfigurationServiceContext context, IConsole console);

  /**
   * The default does nothing, so only clients that need the analysis exit code override it.
   */
  default void notifyCodeAnalyzerFinished(final ISourceFileScope sourceFileToAnalyze, final ITestConfigurationServiceContext serviceContext, final int analysisExitCode) {}
}
