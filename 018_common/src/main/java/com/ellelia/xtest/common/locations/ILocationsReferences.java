package com.ellelia.xtest.common.locations;

import java.util.Properties;
import java.util.Set;

/**
 * Two-way registry between stored locations (properties such as uri, projId, resProjPath,
 * repRef, scPath, branch, hash) and reference ids.
 */
public interface ILocationsReferences {

  /** @return the repositories the locations refer to by their repRef */
  IRepositoriesReferences getRepositoriesReferences();

  /** @return copies of all registered locations */
  Set<Properties> getLocations();

  /** @return the id of the location, which is registered if it is new */
  String getReferenceId( Properties location );

  /** @return whether the location is registered */
  boolean hasReferenceId( Properties location );

  /** @return a copy of the location of the id, <code>null</code> if there is none */
  Properties getLocation( String sReferenceId );

  /** @return the hash of the location of the id, <code>null</code> if there is none */
  Integer getLocationHashCode( String sReferenceId );
}
