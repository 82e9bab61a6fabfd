package com.ellelia.xtest.results.api;

/**
 * A category of test execution problems (e.g. an uncaught exception).
 */
public interface IExecutionCategory {

  /**
   * An execution violation refers to its category by this id.
   */
  public String getCategoryId();

  public IExecutionCategoryGroup getCategoryGroup();

  public String getLabel();

  public String getShortLabel();

}
