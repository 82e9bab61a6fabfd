package com.ellelia.xtest.language.api;

/**
 * The method holding the body of a lambda expression.
 */
public interface IModelLambdaMethod extends IModelMethod {
}
