package com.ellelia.xtest.common.locations;

import java.util.Properties;
import java.util.Set;

/**
 * Two-way registry between source control repositories (their properties without credentials)
 * and reference ids.
 */
public interface IRepositoriesReferences {

  /** @return the id of the repository, <code>null</code> if it is not registered */
  String getReferenceId( Properties repositoryProperties );

  /** @return the properties of the repository of the id, <code>null</code> if there is none */
  Properties getRepositoryProperties( String sReferenceId );

  /** @return the properties of all registered repositories */
  Set<Properties> getRepositoriesProperties();
}
