/*
 * Provides PDF report transformers to the service framework; each createService call constructs a
 * PdfReportTransformer bound to the given context.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for PDF report transformer services.
 */
public class PdfReportTransformerFactory 
extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext>
implements IReportTransformerService.Factory {

  /**
   * {@inheritDoc}
   */
  @Override
  protected IReportTransformerService createService( final IParasoftServiceContext context ) {
    return new PdfReportTransformer( context );
  }
}
