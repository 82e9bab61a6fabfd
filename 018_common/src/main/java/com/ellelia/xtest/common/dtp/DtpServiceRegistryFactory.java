/*
 * Builds the DTP service registry for a given service context by overriding the factory base's
 * createService hook to return a new DtpServiceRegistry bound to that context.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for DTP service registry;
 */
public class DtpServiceRegistryFactory
  extends AbstractCachedServiceFactory<IDtpServiceRegistry,IParasoftServiceContext>
  implements IDtpServiceRegistry.Factory
{

  @Override
  protected IDtpServiceRegistry createService( IParasoftServiceContext context )
  {
    return new DtpServiceRegistry( context );
  }

}
