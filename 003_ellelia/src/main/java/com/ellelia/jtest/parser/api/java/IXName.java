package com.ellelia.jtest.parser.api.java;

/**
 * A simple or qualified name.
 */
public interface IXName extends IXExpression {
}
