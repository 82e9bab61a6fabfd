/*
 * Body-declaration node for a method or constructor, linked to its model method and giving its
 * name, type parameters, parameters, return type and block body.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXBlock;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXSingleVariableDeclaration;

import java.util.List;

public interface IXMethodDeclaration extends IXBodyDeclaration {

  IModelMethod getModelMethod();

  IXSimpleName getName();

  List<IXTypeParameter> getTypeParameters();

  List<IXSingleVariableDeclaration> getParameters();

  IXType getReturnType();

  IXBlock getBody();

  /**
   * Tells constructors apart from ordinary methods, since both kinds share this node type.
   */
  boolean isConstructor();

}
