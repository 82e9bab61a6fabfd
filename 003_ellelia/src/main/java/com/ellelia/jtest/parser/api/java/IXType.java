package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

/**
 * A type reference.
 */
public interface IXType extends IXASTNode {

  IXTypeBinding resolveBinding();
}
