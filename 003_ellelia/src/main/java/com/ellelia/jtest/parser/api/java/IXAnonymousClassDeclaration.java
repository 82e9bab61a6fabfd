package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * The body of an anonymous class.
 */
public interface IXAnonymousClassDeclaration extends IXASTNode {
}
