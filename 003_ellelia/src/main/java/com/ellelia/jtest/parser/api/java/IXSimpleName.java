package com.ellelia.jtest.parser.api.java;

/**
 * A simple name (an identifier).
 */
public interface IXSimpleName extends IXName {
}
