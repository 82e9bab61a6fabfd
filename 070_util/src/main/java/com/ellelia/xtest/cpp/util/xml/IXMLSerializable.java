package com.ellelia.xtest.cpp.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Objects that can write themselves under a parent DOM node and read themselves back from one.
 */
public interface IXMLSerializable {

   /**
    * Saves object to xml
    *
    * @param document This is the document that you need in order to create elements we want to add.
    * @param parentNode This is an element that is going to be parent of the new elements.
    */
   void saveToXml( Document document, Node parentNode );
   
   /**
    * Loads object from xml.
    *
    * @param node the node to read from
    */
   void loadFromXml( Node node );

}
