package com.ellelia.xtest.testassist.api.syntaxtree.comment;

import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

/**
 * The Interface IXComment.
 * 
 * 
 */
public interface IXComment
  extends IXSyntaxTreeNode
{
}
