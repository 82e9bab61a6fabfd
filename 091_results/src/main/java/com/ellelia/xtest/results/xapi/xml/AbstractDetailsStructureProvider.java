package com.ellelia.xtest.results.xapi.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a results details tree as XML: the main element holds the element of the root node, and
 * each node element holds the elements of its children.
 */
public abstract class AbstractDetailsStructureProvider {

  /**
   * @return the root of the tree, <code>null</code> when there is none
   */
  protected abstract DetailsNode buildTree();

  /**
   * @return the element of the node (without its children), <code>null</code> to leave the node out
   */
  protected abstract Element storeDetailsNode( Document doc, DetailsNode nodeToStore, String[] asAuthors );

  /**
   * @return the name of the main element of the tree
   */
  public abstract String getDetailsTreeMainTag();

  /**
   * @return the main element of the tree, <code>null</code> when there is no tree
   */
  public Element store( Document doc, String[] asAuthors ) {
    DetailsNode root = buildTree();
    if( root == null ) {
      return null;
    }
    // The main element is returned even when the root node is left out, so a tree whose root is
    // dropped still yields an empty main element.
    Element mainElement = doc.createElement( getDetailsTreeMainTag() );
    Element rootElement = storeTree( doc, root, asAuthors );
    if( rootElement != null ) {
      mainElement.appendChild( rootElement );
    }
    return mainElement;
  }

  private Element storeTree( Document doc, DetailsNode node, String[] asAuthors ) {
    Element element = storeDetailsNode( doc, node, asAuthors );
    // A left-out node drops its whole subtree, because its children are never visited.
    if( element == null ) {
      return null;
    }
    // Recursion goes as deep as the tree.
    for( DetailsNode child : node.getChildren() ) {
      Element childElement = storeTree( doc, child, asAuthors );
      if( childElement != null ) {
        element.appendChild( childElement );
      }
    }
    return element;
  }

}
