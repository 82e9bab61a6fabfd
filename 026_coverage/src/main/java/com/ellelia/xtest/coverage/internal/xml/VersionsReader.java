/*
 * SAX handler that collects coverage type versions into a map from id to version: each VersionInfo
 * element inside VersionInfos adds its id and ver attributes, and any other element name aborts
 * the parse with a SAXException.
 */
package com.ellelia.xtest.coverage.internal.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads coverage type versions from XML.
 */
final class VersionsReader extends DefaultHandler {

  private final Map<String,String> _versions = new HashMap<>();

  public VersionsReader()
  {
    super();
  }

  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes )
    throws SAXException
  {
    if( "VersionInfos".equals( qName ) )
    {
      ;// nothing to happen
    }
    else if( "VersionInfo".equals( qName ) )
    {
      // Both attributes are required, and a repeated id overwrites the earlier version.
      String sId = attributes.getValue( "id" );
      if( sId == null ) {
        throw new SAXException( "Cvg type id attribute not found." );
      }
      String sVersion = attributes.getValue( "ver" );
      if( sVersion == null ) {
        throw new SAXException( "Cvg type version attribute not found." );
      }
      _versions.put( sId, sVersion );
    }
    else {
      throw new SAXException( ILLEGAL_TAG_MESSAGE );
    }
  }

  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException
  {
    if( "VersionInfos".equals( qName ) )
    {
      ;// nothing to happen
    }
    else if( "VersionInfo".equals( qName ) )
    {
      ;// nothing to happen
    }
    else {
      throw new SAXException( ILLEGAL_TAG_MESSAGE );
    }
  }

  /**
   * Returns the live map, which is filled only once the parser has run this handler over the
   * document.
   */
  public Map<String,String> getVersions()
  {
    return _versions;
  }

  private static final String ILLEGAL_TAG_MESSAGE = "Tag with illegal name spotted.";

}
