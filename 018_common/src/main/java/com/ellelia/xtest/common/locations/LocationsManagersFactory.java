package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Gives the locations manager of a session.
 */
public class LocationsManagersFactory extends AbstractCachedServiceFactory<ILocationsManager, IParasoftServiceContext>
  implements ILocationsManager.Factory {

  @Override
  protected ILocationsManager createService( IParasoftServiceContext context ) {
    // Each call gives a new, empty manager for the context.
    return new LocationsManager();
  }
}
