package com.ellelia.xtest.results.api.attributes;

/**
 * Provides the source control revision of the code of a result.
 */
public interface ISourceControlAttributes extends IResultAttributes {

  /**
   * Returns the name of the revision.
   */
  public String getRevisionName();

  /**
   * Returns the date of the revision in ms since January 1, 1970, or 0 if not known.
   */
  public long getRevisionDate();

  /**
   * Returns the comment of the revision, or <code>null</code>.
   */
  public String getComment();

}
