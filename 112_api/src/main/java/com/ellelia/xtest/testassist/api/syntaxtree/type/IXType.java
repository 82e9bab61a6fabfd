/*
 * Base type node that maps a type written in the syntax tree to its counterpart in the model.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.type;

import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

public interface IXType extends IXSyntaxTreeNode {
  IModelType getModelType();
}
