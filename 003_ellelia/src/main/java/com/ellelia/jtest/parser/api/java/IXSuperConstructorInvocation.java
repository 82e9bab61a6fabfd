package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * A super constructor invocation (<code>super(...)</code>).
 */
public interface IXSuperConstructorInvocation extends IXASTNode {
}
