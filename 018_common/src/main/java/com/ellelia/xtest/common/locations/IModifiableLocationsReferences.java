package com.ellelia.xtest.common.locations;

import java.util.Properties;

/**
 * Locations registry whose locations can be replaced and removed.
 */
public interface IModifiableLocationsReferences extends ILocationsReferences {

  /**
   * Registers the location or replaces the registered location equal to it.
   * @return the id of the location
   */
  String updateLocation( Properties location );

  /** Replaces the location of the id. */
  void updateLocation( String sReferenceId, Properties location );

  /** @return the removed location, <code>null</code> if the id had none */
  Properties removeLocation( String sReferenceId );

  /** Removes all locations. */
  void clear();
}
