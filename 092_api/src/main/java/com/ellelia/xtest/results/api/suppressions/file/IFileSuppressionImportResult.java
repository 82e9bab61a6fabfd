package com.ellelia.xtest.results.api.suppressions.file;

import java.util.Collection;

/**
 * Interface for import suppression result objects.
 * Contains also list of possible errors during importing suppression file.
 */
public interface IFileSuppressionImportResult {

  /**
   * @return number of imported suppressions.
   */
  public int getNumberOfImportedSuppressions();

  /**
   * @return collection of import failures.
   */
  public Collection<IFileSuppressionFailure> getImportFailures();

}
