/*
 * Super constructor invocation statement whose only accessor returns the invoked model method.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

public interface IXSuperConstructorInvocation extends IXStatement {

  IModelMethod getModelMethod();

}
