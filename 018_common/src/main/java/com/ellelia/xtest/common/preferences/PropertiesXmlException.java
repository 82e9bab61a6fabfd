package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Properties exception.
 */
public class PropertiesXmlException
extends ParasoftException
{
  /**
   * Version serial number for serialization.
   */
  private static final long serialVersionUID = -1L;

  /**
   * Constructor breaks chain assuring prevention of misleading error messages.
   */
  public PropertiesXmlException() {
    // The empty message keeps no cause or detail text from being attached to this exception.
    super( "" );
  }
  
  /**
   * Constructor.
   * @param sMessage - fault details.
   */
  public PropertiesXmlException( String sMessage ) {
    super( sMessage );
  }
}
