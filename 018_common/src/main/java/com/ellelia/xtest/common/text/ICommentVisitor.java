package com.ellelia.xtest.common.text;

/**
 * Internal interface for comment visiting.
 */
public interface ICommentVisitor {
  /**
   * Vistor method for collected comments.
   * @param line the line number of the file where the comment was found, starting with 1 (not 0).
   * @param comment the comment for the given line, including opening and closing comment literals.
   */
  void visit( int line, String comment );
}
