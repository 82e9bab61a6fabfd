package com.ellelia.xtest.results.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;

/**
 * Provides categories of test execution problems.
 */
public interface IExecutionCategoriesProvider extends IParasoftService {

  /**
   * Each category names its group, so groups are reached through the categories.
   */
  public List<IExecutionCategory> getCategories();

}
