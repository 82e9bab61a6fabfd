/*
 * Provides SARIF report transformers to the service framework. createService builds a
 * SarifReportTransformer bound to the given context, and that context is used when its transform
 * initializes USarif.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for SARIF report transformer service.
 */
public class SarifReportTransformerFactory 
extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext> 
implements IReportTransformerService.Factory {
  //////////////////////// API methods - implementation of the IReportTransformerService.Factory
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected IReportTransformerService createService( final IParasoftServiceContext context ) {
    return new SarifReportTransformer( context );
  }
}
