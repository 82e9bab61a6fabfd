package com.ellelia.xtest.common.statistics;

/**
 * Descriptor of a statistics category given by its path of category names, e.g.
 * <code>{"Analyzers", "Rules"}</code>.
 */
public class CategoryDescriptor extends AbstractDescriptor {

  /**
   * @param asCategories the category path, neither null nor empty
   */
  public CategoryDescriptor( String[] asCategories ) {
    // The path array is passed on unchanged to the parent descriptor.
    super( asCategories );
  }
}
