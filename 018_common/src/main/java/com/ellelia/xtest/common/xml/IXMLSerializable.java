package com.ellelia.xtest.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * State written by saveToXml should be readable back by loadFromXml from the same node.
 */
public interface IXMLSerializable {

  /**
   * Save object's state in given <code>node</code>.
   * 
   * @param document
   *          document that <code>node</code> belongs to, can be used to create
   *          new nodes and elements in DOM tree structure
   * @param node
   *          node or element where object's state should be saved
   */
  public void saveToXml( Document document, Node node );

  /**
   * Load object's state from given <code>node</code>.
   * 
   * @param node
   *          node or element where object's state is placed
   */
  public void loadFromXml( Node node );
}
