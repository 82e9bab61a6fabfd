package com.ellelia.xtest.results.violations;

/**
 * Legacy numbered execution category (see {@link UExecutionCategories}).
 */
@Deprecated
public interface IExecutionCategory {

  public int getSubCategoryId();

  /**
   * Separate subcategory id kept for the unverified form of this category.
   */
  public int getUnverifiedSubCategoryId();

  public String getName();

  public int getPriority();

}
