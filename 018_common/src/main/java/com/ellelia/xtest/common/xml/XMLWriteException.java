package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Parasoft XML exceptions
 */
public class XMLWriteException extends ParasoftException 
{
  // FINAL FIELDS
  
  private static final long serialVersionUID = -1L;

  // CONSTRUCTORS
  /**
   * XMLWriteException constructor
   * @param sMessage error message
   */
  public XMLWriteException(String sMessage) 
  {
    // Extends ParasoftException directly, so catching XMLException does not catch write failures.
    super(sMessage);
  }
}
