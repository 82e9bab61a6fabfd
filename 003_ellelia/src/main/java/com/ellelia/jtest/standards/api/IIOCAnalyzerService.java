package com.ellelia.jtest.standards.api;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Tells whether the rules of the run need the inversion of control (Spring beans) data.
 */
public interface IIOCAnalyzerService extends IParasoftService {

  /**
   * true if a rule of the run needs the inversion of control data that the interface describes.
   */
  boolean isIOCSimplyAPIEnabled( ITestConfigurationServiceContext context, IConsole console );
}
