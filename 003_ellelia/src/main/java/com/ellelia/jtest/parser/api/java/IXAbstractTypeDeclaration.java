package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * A class, interface, enum or annotation type declaration.
 */
public interface IXAbstractTypeDeclaration extends IXASTNode {
}
