package com.ellelia.xtest.configuration.api.rules.mapping;

/**
 * A custom category defined by a rule map, identified by its unique id.
 */
public interface ICategoryMapping {
  /**
   * Returns the id of new custom category.
   * <p>
   * id is unique. It is never <code>null</code>.
   * 
   * @return the id.
   */
  String getCategoryId();

  /**
   * Returns the description of the custom category.
   * 
   * @return the description.
   */
  String getDescription();
}
