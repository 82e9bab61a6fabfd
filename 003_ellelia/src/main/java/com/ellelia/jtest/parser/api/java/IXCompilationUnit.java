package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.common.IParsedUnit;

/**
 * The root node of a parsed java source file.
 */
public interface IXCompilationUnit extends IXASTNode, IParsedUnit {
}
