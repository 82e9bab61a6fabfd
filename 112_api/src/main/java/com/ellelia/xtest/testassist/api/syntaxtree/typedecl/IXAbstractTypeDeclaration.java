/*
 * Shared contract for type declarations: the declared model type, the simple name, and the body
 * declarations. Because it extends the body declaration type, type declarations can themselves
 * appear among body declarations and so nest.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.syntaxtree.IXBodyDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;

import java.util.List;

public interface IXAbstractTypeDeclaration extends IXBodyDeclaration {
  IModelType getModelType();

  List<IXBodyDeclaration> getBodyDeclarations();

  IXSimpleName getName();

}
