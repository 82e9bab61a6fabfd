package com.ellelia.xtest.common.xml;

import org.xml.sax.SAXException;

/**
 * An exception thrown when parsing xml documents whose version is
 * incompatible with the current one. Useful to interrupt parsing
 * an xml document and inform the user that the data format
 * cannot be handled.
 */
public class SAXIncompatibleVersionException extends SAXException 
{
  /**
   * A fixed serialVersionUID keeps serialized forms compatible across changes to this class.
   */
  private static final long serialVersionUID = -1;

  /**
   * The empty message keeps getMessage from returning null.
   */
  public SAXIncompatibleVersionException( ) {
    super( "" ); //$NON-NLS-1$
  }

  public SAXIncompatibleVersionException( String sMessage ) {
    super( sMessage );
  }

  public SAXIncompatibleVersionException( Exception exception ) {
    super( exception );
  }

  public SAXIncompatibleVersionException( String sMessage, Exception exception ) {
    super( sMessage, exception );
  }
  
}
