/*
 * Per-method exception for an unavailable graph; the built message serves both as its own message
 * and as that of a newly created cause exception.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.language.api.IModelMethod;

public class GraphNotAvailableException extends LocalGraphCreationException {

  private static final long serialVersionUID = -7686566604250018433L;
  
  public GraphNotAvailableException(IModelMethod member, String sMessage)
  {
    super( member, createMessage( member, sMessage ), new ParasoftException( createMessage( member, sMessage ) ) );
  }

}
