/*
 * Declares what every body declaration node exposes: its modifiers as an int, its annotations and
 * its doc comment.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXDocComment;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXAnnotation;

import java.util.List;

public interface IXBodyDeclaration extends IXSyntaxTreeNode {

  int getModifiers();

  List<IXAnnotation> getAnnotations();

  IXDocComment getDocComment();

}
