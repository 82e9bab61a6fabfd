/*
 * Anonymous class node with its model type and body declarations. It extends the plain node type
 * rather than the type declaration contract, so it declares no name.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.syntaxtree.IXBodyDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

import java.util.List;

public interface IXAnonymousClassDeclaration extends IXSyntaxTreeNode {

  IModelType getModelType();

  List<IXBodyDeclaration> getBodyDeclarations();

}
