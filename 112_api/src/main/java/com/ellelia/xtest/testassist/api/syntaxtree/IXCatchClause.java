/*
 * A syntax tree node for a catch clause, giving its caught exception declaration and its block
 * body.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXBlock;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXSingleVariableDeclaration;

public interface IXCatchClause extends IXSyntaxTreeNode {

  IXBlock getBody();

  IXSingleVariableDeclaration getException();

}
