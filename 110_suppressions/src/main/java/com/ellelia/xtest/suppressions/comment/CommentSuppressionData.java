package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * Holds one comment as its source range plus the start marker and body kept apart.
 */
public class CommentSuppressionData {

  private final ISourceRange _sourceRange;

  private final String _sCommentStart;

  private final String _sCommentBody;

  public CommentSuppressionData( ISourceRange sourceRange, String sCommentStart, String sCommentBody ) {
    _sourceRange = sourceRange;
    _sCommentStart = sCommentStart;
    _sCommentBody = sCommentBody;
  }

  /**
   * Get entire comment.
   * 
   * @return comment start marker followed by comment body
   */
  public String getComment() {
    // For example, start "//" and body " x" give "// x".
    return _sCommentStart + _sCommentBody;
  }

  /**
   * Get comment body without comment markers.
   * 
   * @return comment body
   */
  public String getBody() {
    return _sCommentBody;
  }

  /**
   * Get source range of this comment in file.
   * 
   * @return source range of the comment
   */
  public ISourceRange getSourceRange() {
    return _sourceRange;
  }
}
