/*
 * Base type that the statement node interfaces extend; it declares no members of its own.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

public interface IXStatement extends IXSyntaxTreeNode {
}
