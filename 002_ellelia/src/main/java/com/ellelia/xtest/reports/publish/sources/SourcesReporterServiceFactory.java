package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for the reporter service that publishes the sources of the results to the report server.
 */
public class SourcesReporterServiceFactory extends AbstractSafeServiceFactory<IResultReporterService, IParasoftServiceContext>
  implements IResultReporterService.Factory {

  /**
   * Creates SourcesReporterService instance.
   */
  @Override
  protected IResultReporterService createService( IParasoftServiceContext context ) {
    // Called by the base factory with the service context. Each call builds a new service
    // instance.
    return new SourcesReporterService( context );
  }
}
