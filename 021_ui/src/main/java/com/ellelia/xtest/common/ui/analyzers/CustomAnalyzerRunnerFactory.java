/*
 * Provides the analyzer runner service as a CustomAnalyzerRunner built from the given service
 * context. createService is the hook that AbstractCachedServiceFactory calls to build each
 * instance.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class CustomAnalyzerRunnerFactory extends AbstractCachedServiceFactory<IAnalyzerRunnerService, IParasoftServiceContext> implements IAnalyzerRunnerService.Factory {

  @Override
  protected IAnalyzerRunnerService createService( IParasoftServiceContext context ) {
    return new CustomAnalyzerRunner( context );
  }
}
