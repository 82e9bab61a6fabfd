/*
 * Coverage exception whose constructors pass a message, a cause, or both to the ParasoftException
 * base.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.ParasoftException;

public class CoverageException extends ParasoftException { 
  /**
   * Declared explicitly, so serialization uses this value instead of one computed from the class
   * shape.
   */
  private static final long serialVersionUID = -1L;

  public CoverageException( String sMessage ) {
    super(sMessage);
  }
  
  public CoverageException( Throwable cause ) {
    super(cause);
  }
  
  public CoverageException( String sMessage, Throwable cause ) {
    super(sMessage, cause);
  }
}
