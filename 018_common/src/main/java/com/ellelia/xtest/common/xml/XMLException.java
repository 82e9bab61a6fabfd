package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Parasoft XML exceptions. The superclass for all other exceptions of
 * the common.xml subpackage.
 */
public class XMLException extends ParasoftException 
{
  // FINAL FIELDS
  
  private static final long serialVersionUID = -1L;

  // CONSTRUCTORS
  /**
   * XMLException constructor
   * @param sMessage error message
   */
  public XMLException(String sMessage) 
  {
    // Carries only a message; the two-argument form keeps the underlying cause.
    super(sMessage);
  }
  
  /**
   * @param sMessage
   * @param cause
   */
  public XMLException(String sMessage, Throwable cause) 
  {
    super(sMessage, cause);
  }
}
