/*
 * Local graph-creation exception tied to one model method. Every constructor ends in the
 * three-argument form, which appends the method to the message through createMessage.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.language.api.IModelMethod;

public class GraphCreationProblemException extends LocalGraphCreationException {

   private static final long serialVersionUID = 1L;

   public GraphCreationProblemException( IModelMethod member, String sMessage ) {
      // When no cause is given, a new base exception holding the suffixed text becomes the cause.
      // The raw sMessage is still passed on, so the stored message gets the suffix only once.
      this( member, sMessage, new ParasoftException( createMessage( member, sMessage ) ) );
   }

   public GraphCreationProblemException( IModelMethod member, Throwable cause ) {
      // The cause's message becomes the text, so a null cause fails here.
      this( member, cause.getMessage(), cause );
   }

   public GraphCreationProblemException( IModelMethod member, String sMessage, Throwable cause ) {
      super( member, createMessage( member, sMessage ), cause );
   }
}
