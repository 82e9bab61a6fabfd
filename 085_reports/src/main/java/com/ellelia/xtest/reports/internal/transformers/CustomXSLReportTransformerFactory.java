/*
 * Supplies the custom-stylesheet transformer through the report transformer factory interface,
 * building it from the service context passed in.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class CustomXSLReportTransformerFactory extends AbstractCachedServiceFactory<IReportTransformerService, IParasoftServiceContext>
    implements IReportTransformerService.Factory {

  @Override
  protected IReportTransformerService createService( IParasoftServiceContext context ) {
    // Each call builds a new transformer bound to the given context; the inherited cached factory
    // decides when this is called.
    return new CustomXSLReportTransformer( context );
  }

}
