package com.ellelia.xtest.results.api.attributes;

/**
 * Provides the author of a result.
 */
public interface IAuthorshipAttributes extends IResultAttributes {

  /**
   * Returns the author, or <code>null</code> if not known.
   */
  public String getAuthor();

}
