package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Locations of the results of a session with their source control attributes; each location has
 * a reference id by which results refer to it.
 */
public interface ILocationsManager extends IParasoftService {

  /** Adds (or updates) the location with its source control attributes. */
  void addLocation( ILocationAttributes locationAttributes, ILocationSourceControlAttributes scAttributes );

  /** @return whether the location was added */
  boolean hasLocation( ILocationAttributes locationAttributes );

  /** @return the source control attributes of the location, <code>null</code> if not added */
  ILocationSourceControlAttributes getLocationSCAttrs( ILocationAttributes locationAttributes );

  /** @return the reference id of the location, which is registered if it is new */
  String getReferenceId( ILocationAttributes locationAttributes );

  /** @return the registry of the locations */
  ILocationsReferences getLocationsReferences();

  /**
   * Factory of the locations manager of a session.
   */
  interface Factory extends IParasoftServiceFactory<ILocationsManager, IParasoftServiceContext> {
  }
}
