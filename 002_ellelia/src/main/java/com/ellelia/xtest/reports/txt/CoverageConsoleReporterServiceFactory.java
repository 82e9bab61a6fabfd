/*
 * Supplies the console coverage reporter as an IResultReporterService factory; createService
 * builds a new reporter bound to the given context each time it is called.
 */
package com.ellelia.xtest.reports.txt;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class CoverageConsoleReporterServiceFactory
                                                  extends
                                                  AbstractSafeServiceFactory<IResultReporterService, IParasoftServiceContext>
                                                  implements
                                                  IResultReporterService.Factory {

  @Override
  protected IResultReporterService createService( IParasoftServiceContext context ) {
    // Nothing is cached here, so each call yields a separate reporter instance.
    return new CoverageConsoleReporterService( context );
  }
}
