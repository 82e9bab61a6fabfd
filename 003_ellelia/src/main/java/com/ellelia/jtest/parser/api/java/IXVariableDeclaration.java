package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * A variable declaration.
 */
public interface IXVariableDeclaration extends IXASTNode {
}
