package com.ellelia.xtest.results.api;

import java.util.Map;

/**
 * One entry (a comment, a status change ...) of the history of a code review finding.
 */
public class ReviewActivity {

  private final String              _sAuthor;
  /**
   * The date is a string and is never parsed here, so no format is enforced.
   */
  private final String              _sDate;
  private final String              _sComment;
  private final Map<String, String> _metadata;

  /**
   * @param sAuthor the author
   * @param sDate the date
   * @param sComment the comment
   * @param metadata the metadata changed by the activity, or <code>null</code>
   */
  public ReviewActivity( String sAuthor, String sDate, String sComment, Map<String, String> metadata ) {
    _sAuthor = sAuthor;
    _sDate = sDate;
    _sComment = sComment;
    // The map is stored as passed, with no copy, so later changes by the caller show through
    // getMetadata.
    _metadata = metadata;
  }

  public String getAuthor() {
    return _sAuthor;
  }

  public String getDate() {
    return _sDate;
  }

  public String getComment() {
    return _sComment;
  }

  /**
   * Returns the metadata changed by the activity, or <code>null</code>.
   */
  public Map<String, String> getMetadata() {
    return _metadata;
  }

}
