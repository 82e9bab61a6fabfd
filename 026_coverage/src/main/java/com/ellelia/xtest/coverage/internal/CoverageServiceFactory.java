/*
 * Builds coverage services for the service framework by wrapping a given service context in a new
 * CoverageService, with the inherited base class deciding when creation runs.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.coverage.CoverageService;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * The factory used to create instances of {@link ICoverageService}.
 */
public class CoverageServiceFactory extends AbstractCachedServiceFactory<ICoverageService, IParasoftServiceContext>
    implements ICoverageService.Factory {

  @Override
  protected ICoverageService createService( IParasoftServiceContext serviceContext ) {
    // Each call constructs a fresh instance bound to the passed context; this method itself holds
    // no state or reuse.
    return new CoverageService( serviceContext );
  }
}
