/*
 * Local graph-creation exception for a method whose graph is not available. Both the message and
 * the cause it creates carry the text plus the method suffix.
 */
package com.ellelia.xtest.flowanalysis.cfg.exceptions;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.language.api.IModelMethod;

public class GraphNotAvailableException extends LocalGraphCreationException {

   private static final long serialVersionUID = -7686566604250018433L;

   public GraphNotAvailableException( IModelMethod member, String sMessage ) {
      super(
            member,
            createMessage( member, sMessage ),
            new ParasoftException( createMessage( member, sMessage ) ) );
   }
}
