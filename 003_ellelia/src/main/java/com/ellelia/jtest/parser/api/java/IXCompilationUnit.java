package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.common.IParsedUnit;
import java.util.List;

/**
 * The root node of a parsed java source file.
 */
public interface IXCompilationUnit extends IXASTNode, IParsedUnit {

  /**
   * Only the file name; getResource gives the file itself.
   */
  String getFileName();

  IProject getJavaProject();

  /** @return the source file */
  IResource getResource();

  List<IXImportDeclaration> imports();

  /** @return the top level type declarations */
  List<IXAbstractTypeDeclaration> types();
}
