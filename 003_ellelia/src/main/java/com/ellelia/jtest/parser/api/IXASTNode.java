package com.ellelia.jtest.parser.api;

import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import java.util.List;

/**
 * A node of the syntax tree of a parsed java source. Node types are the ids of the syntax tree node kinds.
 */
public interface IXASTNode {

  /** @return the kind of this node */
  int getNodeType();

  /**
   * The enclosing-node getters below give the nearest ancestor of one kind without walking this
   * chain by hand.
   */
  IXASTNode getParent();

  /** @return the type declaration enclosing this node, or <code>null</code> */
  IXAbstractTypeDeclaration getEnclosingType2();

  /** @return the method declaration enclosing this node, or <code>null</code> */
  IXMethodDeclaration getEnclosingMethod();

  /** @return the nearest enclosing node of the given kind, or <code>null</code> */
  IXASTNode getEnclosingNode( int nodeType );

  /** @return the descendant nodes of the given kinds */
  List<IXASTNode> findSubNodes( int[] nodeTypes );

  /** @return the descendant nodes of the given kinds, typed as the caller expects */
  <T extends IXASTNode> List<T> findNodes( int[] nodeTypes );
}
