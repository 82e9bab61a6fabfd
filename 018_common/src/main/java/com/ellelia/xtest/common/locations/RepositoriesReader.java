/*
 * A SAX handler that collects source control repository settings from a Repositories document. The
 * attributes of each Rep element are turned into Properties and filed under that element's repRef
 * attribute. Any other element name stops the parse with a SAXException. After the parser has run,
 * the map can be queried by reference or taken whole.
 */
package com.ellelia.xtest.common.locations;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RepositoriesReader extends DefaultHandler {

  private final Map<String, Properties> _repositoriesProps = new HashMap<String, Properties>();

  private static final String ILLEGAL_TAG_MESSAGE = "Tag with illegal name spotted.";

  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes )
    throws SAXException {
    // The Repositories root is accepted without action, and only Rep carries data. A Rep without
    // repRef, or whose attributes yield no properties, stops the parse. A repeated repRef replaces
    // the earlier entry.
    if( !"Repositories".equals( qName ) ) {
      if( "Rep".equals( qName ) ) {
        String sRepRef = attributes.getValue( "repRef" );
        if( sRepRef == null ) {
          throw new SAXException( "Location ref attribute not found." );
        }

        Properties repositoryProps = LocationUtil.readStoredRepository( attributes );
        if( repositoryProps.size() == 0 ) {
          throw new SAXException( "Failed to read source control repository properties." );
        }

        _repositoriesProps.put( sRepRef, repositoryProps );
      } else {
        throw new SAXException( ILLEGAL_TAG_MESSAGE );
      }
    }
  }

  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException {
    // Closing tags are checked against the same two names as opening tags.
    if( !"Repositories".equals( qName ) && !"Rep".equals( qName ) ) {
      throw new SAXException( ILLEGAL_TAG_MESSAGE );
    }
  }

  public Properties getRepositoryProperties( String sRepRef ) {
    return _repositoriesProps.get( sRepRef );
  }

  public Map<String, Properties> getRepositoriesProperties() {
    // This returns the handler's own map rather than a copy, so changes made by the caller affect
    // later lookups.
    return _repositoriesProps;
  }
}
