/*
 * Abstract root of the graph-creation exceptions. Its constructors are protected, so only
 * subclasses can be thrown, such as the fatal, internal and local kinds. Each constructor mirrors
 * a form of the project's common base exception.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

import com.ellelia.xtest.common.ParasoftException;

public abstract class GraphCreationException extends ParasoftException {

   /**
    * The serial ID is fixed so that serialized instances stay compatible as long as the class
    * layout does.
    */
   private static final long serialVersionUID = -1729521815145594136L;

   protected GraphCreationException( String sMessage ) {
      super( sMessage );
   }

   protected GraphCreationException( String costantMessage, Object additionalInfo ) {
      super( costantMessage, additionalInfo );
   }

   protected GraphCreationException( String sMessage, Throwable cause ) {
      super( sMessage, cause );
   }

   protected GraphCreationException( String constantMessage, Object additionalInfo, Throwable cause ) {
      super( constantMessage, additionalInfo, cause );
   }

   protected GraphCreationException( Throwable cause ) {
      super( cause );
   }

}
