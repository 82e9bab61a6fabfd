package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * An expression.
 */
public interface IXExpression extends IXASTNode {
}
