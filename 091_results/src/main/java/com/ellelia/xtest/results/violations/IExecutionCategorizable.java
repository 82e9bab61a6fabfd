package com.ellelia.xtest.results.violations;

/**
 * Legacy violation that belongs to one of the numbered execution subcategories of
 * {@link UExecutionCategories}.
 */
@Deprecated
public interface IExecutionCategorizable {

  /**
   * Number of the execution subcategory that this violation belongs to.
   */
  public int getSubCategory();

}
