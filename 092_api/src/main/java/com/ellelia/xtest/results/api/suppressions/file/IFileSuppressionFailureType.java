package com.ellelia.xtest.results.api.suppressions.file;

/**
 * Describes general types of failures during suppression file importing.
 */
public interface IFileSuppressionFailureType {

  /**
   * Returns description, which should be displayed to user
   */
  public String getDescription();
}
