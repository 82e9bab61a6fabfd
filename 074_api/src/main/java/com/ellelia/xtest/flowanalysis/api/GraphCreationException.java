/*
 * Abstract base for graph-creation failures; its protected constructors forward unchanged to the
 * superclass, so only subclasses such as FatalGraphCreationException are created, and
 * IControlFlowGraphBundleFactory.create declares this base type so it may throw any of them.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.ParasoftException;

public abstract class GraphCreationException extends ParasoftException {

  private static final long serialVersionUID = -1729521815145594136L;

  protected GraphCreationException( String sMessage )
  {
    super( sMessage );
  }
  
  protected GraphCreationException( String costantMessage, Object additionalInfo )
  {
    super( costantMessage, additionalInfo );
  }
  
  protected GraphCreationException( String sMessage, Throwable cause )
  {
    super( sMessage, cause );
  }

  protected GraphCreationException( String constantMessage,
                                      Object additionalInfo,
                                      Throwable cause )
  {
    super( constantMessage, additionalInfo, cause );
  }

  protected GraphCreationException( Throwable cause )
  {
    super( cause );
  }

}
