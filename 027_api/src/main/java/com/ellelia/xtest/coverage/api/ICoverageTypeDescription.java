package com.ellelia.xtest.coverage.api;

/**
 * Describes a coverage type (line, decision ...).
 */
public interface ICoverageTypeDescription {

  /**
   * Returns the id of the coverage type.
   */
  public String getId();

  /**
   * Returns the display name of the coverage type.
   */
  public String getDisplayName();

  /**
   * Returns the short display name of the coverage type.
   */
  public String getShortDisplayName();

  /**
   * Returns the name of the elements counted by the coverage type, e.g. "lines".
   */
  public String getCoverableElementsName();

}
