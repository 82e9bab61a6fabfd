/*
 * Concrete graph-creation exception with message-only and message-plus-info constructors. Unlike
 * the fatal kind, it has no cause forms.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

public class InternalGraphCreationException extends GraphCreationException {

   private static final long serialVersionUID = 1L;

   public InternalGraphCreationException( String sMessage ) {
      super( sMessage );
   }

   public InternalGraphCreationException( String constantMessage, Object additionalInfo ) {
      super( constantMessage, additionalInfo );
   }

}
