package com.ellelia.xtest.cpp.util.xml;

/**
 * Exception used to signal that some errors have occurred with XML writer.
 */
public class XMLWriteException extends Exception {

   private static final long serialVersionUID = -1L;

   /**
    * Not a subclass of XMLException, so handlers for that type do not catch it.
    */
   public XMLWriteException( String sMessage ) {

      super(sMessage);
   }

}
