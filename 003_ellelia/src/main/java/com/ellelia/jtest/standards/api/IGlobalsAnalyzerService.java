package com.ellelia.jtest.standards.api;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Tells whether the rules of the run need the globals data.
 */
public interface IGlobalsAnalyzerService extends IParasoftService {

  /**
   * @return <code>true</code> if a rule of the run uses the globals API (types, members, usages)
   */
  boolean isGlobalsAPIEnabled( ITestConfigurationServiceContext context, IConsole console );

  /**
   * @return <code>true</code> if a rule of the run uses the classpath API
   */
  boolean isClasspathAPIEnabled( ITestConfigurationServiceContext context, IConsole console );
}
