package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 *  Information about undefined author to which code review was performed.
 */

public interface ICodeReviewUndefinedAuthorInfo
  extends ILegacyResult
{
  /** The result ID used during serialization. */
  String RESULT_ID = "ICodeReviewUndefinedAuthorsInfo";

  /**
   * Returns the author name that could not be matched to a defined user.
   */
  String getUndefinedAuthor();
}
