package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * A method or constructor declaration.
 */
public interface IXMethodDeclaration extends IXASTNode {
}
