/*
 * A type parameter node, linked to its model type.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.model.IModelType;

public interface IXTypeParameter extends IXSyntaxTreeNode {

  IModelType getModelType();

}
