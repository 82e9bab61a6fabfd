package com.ellelia.xtest.configuration.api.rules;

/**
 * Describes one rule category, whose id is split from its parent by the separator char.
 */
public interface ICategoryDescription {

  /**
   * @return category id without prefix and suffix
   */
  String getCategoryId();

  /**
   * @return id of the parent category. If top or if this is a group with no parent,
   *         returns null.
   */
  String getParentId();

  /**
   * @return Localized category description
   */
  String getDescription();

  /**
   * @return separator used in rule and category ids, or 0 if there is no separator (top-level group)
   */
  char getSeparator();

}
