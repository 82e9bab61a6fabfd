package com.ellelia.xtest.cpp.util.xml;

/**
 * Exception used to signal that some errors have occurred with XML reader /
 * writer.
 */
public class XMLException extends Exception {

   /**
    * Fixed serial version so serialized forms stay compatible.
    */
   private static final long serialVersionUID = -1L;

   public XMLException( String sMessage ) {

      super(sMessage);
   }

   public XMLException( String sMessage, Throwable cause ) {
      super(sMessage, cause);
   }

}
