package com.ellelia.xtest.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents any type that can serialize itself to an XML file.
 */
public interface IStorable
{
  /** 
   * Sets element to be representation of the object.
   */
  void store( Document doc, Node target_node );
  /**
   * Counterpart of store; restores the object from the given element.
   */
  void load( Element element );
}
