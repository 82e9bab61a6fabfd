/*
 * Records, one time, a version string for each versioned entity, keyed by its report version id.
 * store then writes these as a VersionInfos element with one VersionInfo child per entry. If store
 * runs before initialize, or after an initialize with no entities, it writes nothing.
 */
package com.ellelia.xtest.coverage.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public class VersionsManager {
  
  private boolean _bInitialized = false;
  private final Map<String,String> _versionsMap = new HashMap<String,String>();

  public void initialize( Collection<? extends IVersioned> versionedEntities ) {
    // A second initialize is logged and ignored, so the first set of entities wins. Within one
    // call, a duplicated id keeps the last version seen.
    if( _bInitialized ) {
      Logger.getLogger().warn( "Versions manager already initialized." );
      return;
    }
    for( IVersioned versioned : versionedEntities ) {
      _versionsMap.put( versioned.getVersionIdInReport(), versioned.getVersionInReport() );
    }
    _bInitialized = true;
  }

  public void store( XMLEventFactory eventFactory,
                     XMLEventWriter eventWriter,
                     Set<String> cvgTypeIds )
   throws XMLStreamException
  {
    if( _versionsMap.isEmpty() ) return;
    
    eventWriter.add( eventFactory.createStartElement( "", "", ICoverageXmlTags.VERSIONS_TAG ) );
    
    Iterator<Map.Entry<String,String>> storageIter = _versionsMap.entrySet().iterator();
    // When cvgTypeIds is null, every entry is written. A non-null set writes only the keys it
    // contains, so an empty set still writes an empty VersionInfos element.
    boolean bFilterTypes = cvgTypeIds != null;
    while( storageIter.hasNext() ) {
      Map.Entry<String,String> storageMapEntry = storageIter.next();
      String sCvgTypeId = storageMapEntry.getKey();
      if( bFilterTypes && !cvgTypeIds.contains( sCvgTypeId ) ) {
        continue;
      }
      String sVersion = storageMapEntry.getValue();
      eventWriter.add( eventFactory.createStartElement( "", "", ICoverageXmlTags.VERSION_INFO_TAG ) );
      eventWriter.add( eventFactory.createAttribute( ICoverageXmlTags.CVG_TYPE_ID_ATTR, sCvgTypeId ) );
      eventWriter.add( eventFactory.createAttribute( ICoverageXmlTags.VERSION_ATTR, sVersion ) );
      eventWriter.add( eventFactory.createEndElement( "", "", ICoverageXmlTags.VERSION_INFO_TAG ) );
    }
    eventWriter.add( eventFactory.createEndElement( "", "", ICoverageXmlTags.VERSIONS_TAG ) );
  }
}
