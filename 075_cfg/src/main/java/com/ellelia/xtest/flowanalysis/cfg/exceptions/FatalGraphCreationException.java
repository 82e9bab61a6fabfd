/*
 * Concrete graph-creation exception that adds no state. Each constructor passes its message, extra
 * info or cause unchanged to the abstract base.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

public class FatalGraphCreationException extends GraphCreationException {

   private static final long serialVersionUID = 1786482964167454495L;

   public FatalGraphCreationException( String sMessage ) {
      super( sMessage );
   }

   /**
    * The fixed message and its extra info stay separate, in the same order the base's two-argument
    * form takes them.
    */
   public FatalGraphCreationException( String constantMessage, Object additionalInfo ) {
      super( constantMessage, additionalInfo );
   }

   public FatalGraphCreationException( String sMessage, Throwable cause ) {
      super( sMessage, cause );
   }

   public FatalGraphCreationException( String constantMessage, Object additionalInfo, Throwable cause ) {
      super( constantMessage, additionalInfo, cause );
   }

   public FatalGraphCreationException( Throwable cause ) {
      super( cause );
   }

}
