package com.ellelia.xtest.testassist.api.syntaxtree.comment;

/**
 * The Interface IXLineComment.
 * 
 * 
 */
public interface IXLineComment
  extends IXComment
{
}
