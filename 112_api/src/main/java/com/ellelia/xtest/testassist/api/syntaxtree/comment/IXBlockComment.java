package com.ellelia.xtest.testassist.api.syntaxtree.comment;

/**
 * The Interface IXBlockComment.
 * 
 * 
 */
public interface IXBlockComment
  extends IXComment
{
}
