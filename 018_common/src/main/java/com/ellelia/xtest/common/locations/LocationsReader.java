package com.ellelia.xtest.common.locations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a <code>Locations</code> element with <code>Loc</code> children and
 * collects each location under its locRef; the repRef of a location is mapped by the given
 * repositories mapping (stored id to current id).
 */
public class LocationsReader extends DefaultHandler {

  private static final String ILLEGAL_TAG_MESSAGE = "Tag with illegal name spotted.";

  private final Map<String, String> _repositoriesMapping;
  private final Map<String, Properties> _locations = new LinkedHashMap<String, Properties>();

  /**
   * @param repositoriesMapping stored repository id to current repository id, may be
   * <code>null</code>
   */
  public LocationsReader( Map<String, String> repositoriesMapping ) {
    _repositoriesMapping = repositoriesMapping;
  }

  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes )
    throws SAXException {
    // The enclosing Locations element needs no action; any tag other than it and Loc stops the
    // parse.
    if( "Locations".equals( qName ) ) {
      return;
    }
    if( !"Loc".equals( qName ) ) {
      throw new SAXException( ILLEGAL_TAG_MESSAGE );
    }
    String sLocRef = attributes.getValue( LocationUtil.LOCATION_REF_ATTR );
    // A Loc without locRef has no key to be stored under and stops the parse.
    if( sLocRef == null ) {
      throw new SAXException( "Location ref attribute not found." );
    }
    Properties location = LocationUtil.readStoredLocation( attributes );
    String sRepRef = location.getProperty( LocationUtil.REPOSITORY_REF_ATTR );
    // With a mapping, a repRef it does not know is removed, not kept as read; without a mapping,
    // repRefs stay as read.
    if( (sRepRef != null) && (_repositoriesMapping != null) ) {
      String sMappedRef = _repositoriesMapping.get( sRepRef );
      if( sMappedRef != null ) {
        location.setProperty( LocationUtil.REPOSITORY_REF_ATTR, sMappedRef );
      } else {
        location.remove( LocationUtil.REPOSITORY_REF_ATTR );
      }
    }
    // A repeated locRef replaces the earlier location but keeps its first position in the order.
    _locations.put( sLocRef, location );
  }

  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException {
    if( !"Locations".equals( qName ) && !"Loc".equals( qName ) ) {
      throw new SAXException( ILLEGAL_TAG_MESSAGE );
    }
  }

  /** @return the reference ids of the read locations, in the order read */
  public Set<String> getLocationRefs() {
    // This is the live key set of the map, not a copy.
    return _locations.keySet();
  }

  /** @return the location read under the id, <code>null</code> if there is none */
  public Properties getStoredLocation( String sLocRef ) {
    return _locations.get( sLocRef );
  }
}
