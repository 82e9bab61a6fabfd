/*
 * A field declaration body node, linked to its model field and split into variable declaration
 * fragments.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.model.IModelField;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclarationFragment;

import java.util.List;

public interface IXFieldDeclaration extends IXBodyDeclaration {

  IModelField getModelField();

  List<IXVariableDeclarationFragment> getFragments();

}
