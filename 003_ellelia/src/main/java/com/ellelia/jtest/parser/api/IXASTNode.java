package com.ellelia.jtest.parser.api;

/**
 * A node of the syntax tree of a parsed java source.
 */
public interface IXASTNode {
}
