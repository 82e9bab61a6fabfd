/*
 * An import node giving the imported name and whether it is static.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXName;

public interface IXImportDeclaration extends IXSyntaxTreeNode {

  IXName getName();

  boolean isStatic();

}
