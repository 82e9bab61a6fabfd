/*
 * Supplies the duplicate-code pre-analyzer as an analyzer service.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class DupCodePreAnalyzerFactory 
   extends AbstractCachedServiceFactory<IAnalyzerService, IParasoftServiceContext> 
   implements IAnalyzerService.Factory 
{
   /**
    * The return type narrows the base class's IAnalyzerService; the context argument is ignored,
    * and each call returns a new instance.
    */
   @Override
   protected IDupCodePreAnalyzer createService( IParasoftServiceContext context ) {
      return new DupCodePreAnalyzer();
   }
}
