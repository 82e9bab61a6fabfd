package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 *  Contains information about source path for which no author is assigned.
 *  Available only if reviewers assignment is not defined using pattern.
 */

public interface ICodeReviewUnmatchedPathInfo
  extends ILegacyResult
{
  /** The result ID used during serialization. */
  String RESULT_ID = "ICodeReviewUnmatchedPathInfo";

  /**
   * Returns the author whose assignment has no matching source path.
   */
  String getAuthor();
  
  String getPath();
}
