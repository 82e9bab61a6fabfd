package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for SARIF for Azure report transformer service.
 */
public class SarifForAzureReportTransformerFactory
    extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext>
    implements IReportTransformerService.Factory {

  //////////////////////// API methods - implementation of the IReportTransformerService.Factory

  /**
   * {@inheritDoc}
   */
  @Override
  protected IReportTransformerService createService( final IParasoftServiceContext context ) {
    // Builds the Azure-mode SARIF transformer; caching is handled by the base factory.
    return new SarifForAzureReportTransformer( context );
  }
}
