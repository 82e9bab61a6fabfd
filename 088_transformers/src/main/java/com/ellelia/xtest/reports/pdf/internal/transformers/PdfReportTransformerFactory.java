/*
 * Supplies the PDF report transformer service: createService builds a new PdfReportTransformer for
 * the given context, and the inherited base class decides when it is called.
 */
package com.ellelia.xtest.reports.pdf.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class PdfReportTransformerFactory extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext> implements IReportTransformerService.Factory {

  @Override
  protected IReportTransformerService createService( IParasoftServiceContext context ) {
    return new PdfReportTransformer( context );
  }

}
