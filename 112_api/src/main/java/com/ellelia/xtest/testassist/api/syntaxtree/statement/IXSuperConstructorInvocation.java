package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

import java.util.List;

/**
 * Super constructor invocation statement that pairs the invoked model method with its argument
 * expressions.
 */
public interface IXSuperConstructorInvocation extends IXStatement {

  IModelMethod getModelMethod();

  List<IXExpression> getArguments();

}
