package com.ellelia.xtest.results.api.suppressions.file;

/**
 * Describes a single failed suppression during suppression file importing.
 */
public interface IFileSuppressionFailure {

  /**
   * @return type of error
   */
  public IFileSuppressionFailureType getType();

  /**
   * @return failure message
   */
  public String getMessage();
}
