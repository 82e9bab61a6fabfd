package com.ellelia.jtest.parser.api.java;

/**
 * A variable declaration fragment (one variable of a field or local declaration).
 */
public interface IXVariableDeclarationFragment extends IXVariableDeclaration {
}
