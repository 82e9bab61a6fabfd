/*
 * Syntax node for a whole compilation unit: it links to its model counterpart, holds the source
 * text, imports, types and comments, maps model elements to their declaring nodes, and converts
 * between offsets and line numbers.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.model.IModelCompilationUnit;
import com.ellelia.xtest.testassist.api.model.IModelElement;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXComment;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAbstractTypeDeclaration;

import java.util.List;

public interface IXCompilationUnit extends IXSyntaxTreeNode {

  IModelCompilationUnit getModelCompilationUnit();

  IXSyntaxTreeNode findDeclaringNode(IModelElement obj);

  String getSource();

  int getLineNumber(int iOffset);

  int getLineOffset(int iLineNumber);

  List<IXImportDeclaration> getImports();

  List<IXAbstractTypeDeclaration> getTypes();

  List<IXComment> getComments();

}
