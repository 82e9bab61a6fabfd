package com.ellelia.xtest.cpp.util.xml;

import org.w3c.dom.Node;

/**
 * Exception used to signal that some errors have occurred with XML reader.
 */
public class XMLReadException extends XMLException {

   private static final long serialVersionUID = -1L;

   public XMLReadException( String sMessage ) {

      super(sMessage);
   }

   /**
    * Constructs new exception for unexpected XML nodes.
    * @param sExpectedElement expected node name
    * @param node encountered node
    */
   public XMLReadException( String sExpectedElement, Node node ) {
      // The message reports "null pointer" when there is no node to name.
      super("Invalid rule XML specification: expected element `" + sExpectedElement + "', but got " +
            ( ( node == null ) ? "null pointer" : '`' + node.getNodeName() + "'."));
   }

}
