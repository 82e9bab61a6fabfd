/*
 * Provides HTML report transformers to the service framework. createService builds a new
 * HtmlReportTransformer bound to the given context each time it is called, and any reuse is left
 * to the base class.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for HTML report transformer services.
 */
public class HtmlReportTransformerFactory 
extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext> 
implements IReportTransformerService.Factory {

  //////////////////////// API methods - implementation of the IReportTransformerService.Factory
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected IReportTransformerService createService( final IParasoftServiceContext context ) {
    return new HtmlReportTransformer( context );
  }
}
