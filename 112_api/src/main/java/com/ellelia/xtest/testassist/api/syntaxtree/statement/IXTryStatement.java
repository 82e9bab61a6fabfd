/*
 * Try statement node that groups its body block, catch clauses, finally block and resources; the
 * resources are typed as general syntax tree nodes, not just expressions.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.IXCatchClause;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

import java.util.List;

public interface IXTryStatement extends IXStatement {

  List<IXCatchClause> getCatchClauses();

  IXBlock getBody();

  IXBlock getFinallyBlock();

  List<IXSyntaxTreeNode> getResources();
}
