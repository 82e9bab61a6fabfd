/*
 * Checked exception for failed analysis steps, always built with a message and a cause.
 */
package com.ellelia.xtest.testimpact.api;

public class TIAExplainedException extends Exception {

   private static final long serialVersionUID = 1L;

   public TIAExplainedException( String sMessage, Throwable cause ) {
      super( sMessage, cause );
   }

}
