/*
 * Supplies the factory hook that builds a SystemService bound to the given service context, for
 * the inherited cached factory base class.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class SystemServiceFactory extends AbstractCachedServiceFactory<ISystemService,IParasoftServiceContext> implements ISystemService.Factory {

  @Override
  protected ISystemService createService( IParasoftServiceContext context ) {
    return new SystemService( context );
  }

}
