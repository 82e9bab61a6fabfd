/*
 * Concrete GraphCreationException whose five constructors forward unchanged to the matching
 * superclass ones; IControlFlowGraphFactory.create declares it for failures that stop a whole file
 * rather than one method.
 */
package com.ellelia.xtest.flowanalysis.api;

public class FatalGraphCreationException extends GraphCreationException {

  private static final long serialVersionUID = 1786482964167454495L;

  public FatalGraphCreationException( String sMessage )
  {
    super( sMessage );
  }
  
  /**
   * Takes a fixed message and separate extra detail, both passed as given to the superclass.
   */
  public FatalGraphCreationException( String constantMessage, Object additionalInfo )
  {
    super( constantMessage, additionalInfo );
  }
  
  public FatalGraphCreationException( String sMessage,
                                      Throwable cause )
  {
    super( sMessage, cause );
  }

  public FatalGraphCreationException( String constantMessage,
                                      Object additionalInfo,
                                      Throwable cause )
  {
    super( constantMessage, additionalInfo, cause );
  }

  public FatalGraphCreationException( Throwable cause )
  {
    super( cause );
  }

}
