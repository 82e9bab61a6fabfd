package com.ellelia.xtest.common.xml;

import org.xml.sax.SAXException;

/**
 * An exception thrown to interrupt a SAX Parser. Useful to interrupt
 * parsing when only part of the document needs to be parsed.
 */
public class SAXInterruptException extends SAXException 
{
  /**
   * A fixed serialVersionUID keeps serialized forms compatible.
   */
  private static final long serialVersionUID = -1;

  /**
   * Thrown deliberately from a handler to stop parsing early; callers should treat it as an early
   * stop, not a failure.
   */
  public SAXInterruptException( ) {
    super( "" ); //$NON-NLS-1$
  }

  public SAXInterruptException( String sMessage ) {
    super( sMessage );
  }

  public SAXInterruptException( Exception exception ) {
    super( exception );
  }

  public SAXInterruptException( String sMessage, Exception exception ) {
    super( sMessage, exception );
  }
  
}
