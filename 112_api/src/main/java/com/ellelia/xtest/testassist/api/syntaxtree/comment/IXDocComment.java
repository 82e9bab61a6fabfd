package com.ellelia.xtest.testassist.api.syntaxtree.comment;

import java.util.List;

/**
 * The Interface IXDocComment.
 * 
 * 
 */
public interface IXDocComment
  extends IXComment
{

  /**
   * Gets the tag names. The tag names are the identifiers starting with @ that
   * fall at the beginning of a line in the doc comment.
   * 
   * @return the names of the tags
   */
  List<String> getTagNames();
}
