package com.ellelia.xtest.results.api;

/**
 * A group of categories of test execution problems.
 */
public interface IExecutionCategoryGroup {

  /**
   * Only groups carry a description; categories have labels only.
   */
  public String getCategoryGroupId();

  public String getLabel();

  public String getShortLabel();

  public String getDescription();

}
