package com.ellelia.xtest.common.locations;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes locations and their repositories to XML: a <code>Repositories</code> element with
 * <code>Rep</code> children and a <code>Locations</code> element with <code>Loc</code> children,
 * each with its reference id and the stored properties as attributes.
 */
public final class LocationXmlUtil {

  private static final String REPOSITORIES_TAG = "Repositories";
  private static final String REPOSITORY_TAG = "Rep";
  private static final String LOCATIONS_TAG = "Locations";
  private static final String LOCATION_TAG = "Loc";

  private LocationXmlUtil() {
    // static helpers only
  }

  /**
   * Writes the repositories and locations of the manager.
   */
  public static void writeLocations( XMLEventFactory eventFactory, XMLEventWriter writer, ILocationsManager manager )
    throws XMLStreamException {
    // This writes every location and keeps the ids as they are.
    writeLocations( eventFactory, writer, manager.getLocationsReferences(), null, false );
  }

  /**
   * Writes the repositories and the locations accepted by the filter (by reference id), with the
   * ids renumbered from 1.
   * @return the written id of each original location id
   */
  public static Map<String, String> writeNormalizedLocations( XMLEventFactory eventFactory, XMLEventWriter writer,
                                                              ILocationsReferences references, Predicate<String> filter )
    throws XMLStreamException {
    return writeLocations( eventFactory, writer, references, filter, true );
  }

  /**
   * Writes one <code>Loc</code> element of the location of the id.
   */
  public static void writeLocation( XMLStreamWriter writer, ILocationsReferences references, String sLocationRef )
    throws XMLStreamException {
    Properties location = references.getLocation( sLocationRef );
    writer.writeEmptyElement( LOCATION_TAG );
    writer.writeAttribute( LocationUtil.LOCATION_REF_ATTR, sLocationRef );
    if( location != null ) {
      // Sorted names give a fixed attribute order whatever the hash order of the Properties.
      for( String sName : new TreeSet<String>( location.stringPropertyNames() ) ) {
        writer.writeAttribute( sName, location.getProperty( sName ) );
      }
    }
  }

  /**
   * Adds the repositories and locations of the manager as DOM elements under the parent.
   */
  public static void storeLocations( Document document, Element parent, ILocationsManager manager ) {
    ILocationsReferences references = manager.getLocationsReferences();
    IRepositoriesReferences repositories = references.getRepositoriesReferences();
    Element repositoriesElement = document.createElement( REPOSITORIES_TAG );
    for( Properties repository : repositories.getRepositoriesProperties() ) {
      Element element = document.createElement( REPOSITORY_TAG );
      element.setAttribute( LocationUtil.REPOSITORY_REF_ATTR, repositories.getReferenceId( repository ) );
      setAttributes( element, repository );
      repositoriesElement.appendChild( element );
    }
    parent.appendChild( repositoriesElement );
    Element locationsElement = document.createElement( LOCATIONS_TAG );
    for( Map.Entry<String, Properties> entry : getLocationsById( references ).entrySet() ) {
      Element element = document.createElement( LOCATION_TAG );
      element.setAttribute( LocationUtil.LOCATION_REF_ATTR, entry.getKey() );
      setAttributes( element, entry.getValue() );
      locationsElement.appendChild( element );
    }
    parent.appendChild( locationsElement );
  }

  private static Map<String, String> writeLocations( XMLEventFactory eventFactory, XMLEventWriter writer,
                                                     ILocationsReferences references, Predicate<String> filter,
                                                     boolean bRenumber )
    throws XMLStreamException {
    // Filtering comes first, so only repositories used by written locations are written.
    Map<String, Properties> locations = new LinkedHashMap<String, Properties>();
    for( Map.Entry<String, Properties> entry : getLocationsById( references ).entrySet() ) {
      if( (filter == null) || filter.test( entry.getKey() ) ) {
        locations.put( entry.getKey(), entry.getValue() );
      }
    }
    // repositories used by the written locations
    IRepositoriesReferences repositories = references.getRepositoriesReferences();
    Map<String, String> repositoryIds = new LinkedHashMap<String, String>();
    for( Properties location : locations.values() ) {
      String sRepRef = location.getProperty( LocationUtil.REPOSITORY_REF_ATTR );
      // A repRef of an unknown repository is not taken here and is removed from its location
      // below, so no written location names a Rep that is not written.
      if( (sRepRef != null) && !repositoryIds.containsKey( sRepRef )
          && (repositories.getRepositoryProperties( sRepRef ) != null) ) {
        // Repositories are renumbered in order of first use: repRefs 7, 3, 7 become 1, 2.
        repositoryIds.put( sRepRef, bRenumber ? Integer.toString( repositoryIds.size() + 1 ) : sRepRef );
      }
    }
    writer.add( eventFactory.createStartElement( "", "", REPOSITORIES_TAG ) );
    for( Map.Entry<String, String> entry : repositoryIds.entrySet() ) {
      Properties repository = new Properties();
      // A copy, so writing the new repRef does not change the registered repository.
      repository.putAll( repositories.getRepositoryProperties( entry.getKey() ) );
      repository.setProperty( LocationUtil.REPOSITORY_REF_ATTR, entry.getValue() );
      writeElement( eventFactory, writer, REPOSITORY_TAG, repository );
    }
    writer.add( eventFactory.createEndElement( "", "", REPOSITORIES_TAG ) );

    Map<String, String> locationIds = new HashMap<String, String>();
    writer.add( eventFactory.createStartElement( "", "", LOCATIONS_TAG ) );
    for( Map.Entry<String, Properties> entry : locations.entrySet() ) {
      // Ids follow the sorted order of getLocationsById: kept ids 2, 5, 9 are written as 1, 2, 3.
      String sNewRef = bRenumber ? Integer.toString( locationIds.size() + 1 ) : entry.getKey();
      locationIds.put( entry.getKey(), sNewRef );
      Properties location = new Properties();
      // A copy, so the rewritten repRef and the added locRef do not change the registered
      // location.
      location.putAll( entry.getValue() );
      String sRepRef = location.getProperty( LocationUtil.REPOSITORY_REF_ATTR );
      if( sRepRef != null ) {
        String sNewRepRef = repositoryIds.get( sRepRef );
        if( sNewRepRef != null ) {
          location.setProperty( LocationUtil.REPOSITORY_REF_ATTR, sNewRepRef );
        } else {
          location.remove( LocationUtil.REPOSITORY_REF_ATTR );
        }
      }
      location.setProperty( LocationUtil.LOCATION_REF_ATTR, sNewRef );
      writeElement( eventFactory, writer, LOCATION_TAG, location );
    }
    writer.add( eventFactory.createEndElement( "", "", LOCATIONS_TAG ) );
    // Only written ids are keys; an id rejected by the filter maps to nothing.
    return locationIds;
  }

  /** @return the locations by their reference ids, in the order of the ids */
  private static Map<String, Properties> getLocationsById( ILocationsReferences references ) {
    Map<String, Properties> byId = new HashMap<String, Properties>();
    for( Properties location : references.getLocations() ) {
      // Two locations with the same id would leave only the last one.
      byId.put( references.getReferenceId( location ), location );
    }
    Map<String, Properties> result = new LinkedHashMap<String, Properties>();
    // Sorting gives a stable document order.
    byId.keySet().stream().sorted( LocationXmlUtil::compareIds ).forEach( sId -> result.put( sId, byId.get( sId ) ) );
    return result;
  }

  private static int compareIds( String sId1, String sId2 ) {
    try {
      // Numeric ids compare by value, so "10" follows "9"; if either is not a number, both compare
      // as strings.
      return Integer.compare( Integer.parseInt( sId1 ), Integer.parseInt( sId2 ) );
    } catch( NumberFormatException e ) {
      return sId1.compareTo( sId2 );
    }
  }

  private static void writeElement( XMLEventFactory eventFactory, XMLEventWriter writer, String sTag,
                                    Properties attributes ) throws XMLStreamException {
    writer.add( eventFactory.createStartElement( "", "", sTag ) );
    for( String sName : new TreeSet<String>( attributes.stringPropertyNames() ) ) {
      writer.add( eventFactory.createAttribute( sName, attributes.getProperty( sName ) ) );
    }
    // The end follows the attributes at once, so each element is empty.
    writer.add( eventFactory.createEndElement( "", "", sTag ) );
  }

  private static void setAttributes( Element element, Properties attributes ) {
    for( String sName : new TreeSet<String>( attributes.stringPropertyNames() ) ) {
      element.setAttribute( sName, attributes.getProperty( sName ) );
    }
  }
}
