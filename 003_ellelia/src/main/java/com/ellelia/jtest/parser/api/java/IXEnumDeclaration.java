package com.ellelia.jtest.parser.api.java;

/**
 * An enum declaration.
 */
public interface IXEnumDeclaration extends IXAbstractTypeDeclaration {
}
