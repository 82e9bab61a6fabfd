package com.ellelia.xtest.common.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler that never fetches external entities; subclasses get this behaviour unless they
 * override resolveEntity.
 */
public abstract class DefaultSAXHandler extends DefaultHandler {

  /**
   * Ignores the entity and resolves it to empty content, so the entity is
   * never fetched.
   */
  @Override
  public InputSource resolveEntity( String publicId, String systemId ) throws IOException, SAXException
  {
    Logger.getLogger().warn( "Ignoring entity to resolve: " + publicId + " / " + systemId ); //$NON-NLS-1$ //$NON-NLS-2$
    return new InputSource( new StringReader( "" ) ); //$NON-NLS-1$
  }
  
}
