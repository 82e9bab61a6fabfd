/*
 * Per-method problem exception; each constructor ends in the three-argument one, which passes
 * createMessage(member, sMessage) upward, so the final message always includes the method.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.language.api.IModelMethod;

public class GraphCreationProblemException extends LocalGraphCreationException {

  private static final long serialVersionUID = 1L;

  public GraphCreationProblemException(IModelMethod member, String sMessage)
  {
    // With no cause given, a new exception carrying the same built message is created as the
    // cause.
    this( member, sMessage, new ParasoftException( createMessage( member, sMessage ) ) );
  }
  
  public GraphCreationProblemException(IModelMethod member, Throwable cause)
  {
    // The cause's own message becomes the text handed to createMessage.
    this( member, cause.getMessage(), cause );
  }
  
  public GraphCreationProblemException(IModelMethod member, String sMessage, Throwable cause)
  {
    super( member, createMessage( member, sMessage ), cause );
  }
  
}
