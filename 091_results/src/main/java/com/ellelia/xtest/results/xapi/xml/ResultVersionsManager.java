package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.xml.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Versions of the result storages used in a results file: written as the <code>VersionInfos</code>
 * section (one <code>StorageInfo</code> per result id) and read back from it.
 */
public class ResultVersionsManager {

  /** Versions by result id. */
  private final Map<String, Integer> _versions = new LinkedHashMap<String, Integer>();
  /** Legacy versions by result id. */
  private final Map<String, Integer> _legacyVersions = new LinkedHashMap<String, Integer>();

  public ResultVersionsManager() {}

  /**
   * Records the current versions of the given storages.
   */
  public void addVersionInfo( IResultXmlStorage[] aStorages ) {
    // A null array is ignored; null entries are skipped below.
    if( aStorages == null ) {
      return;
    }
    for( IResultXmlStorage storage : aStorages ) {
      if( storage == null ) {
        continue;
      }
      // A later storage with the same result id overwrites the earlier version.
      _versions.put( storage.getResultId(), Integer.valueOf( storage.getVersion() ) );
      // Only storages with legacy support get a legacy version recorded.
      if( storage instanceof ILegacySupportResultXmlStorage ) {
        _legacyVersions.put( storage.getResultId(),
          Integer.valueOf( ((ILegacySupportResultXmlStorage)storage).getLegacyVersion() ) );
      }
    }
  }

  /**
   * @return the version recorded for the storage's results, the storage's own version when none is
   *         recorded
   */
  public int getVersion( IResultXmlStorage storage ) {
    Integer version = _versions.get( storage.getResultId() );
    return version != null ? version.intValue() : storage.getVersion();
  }

  /**
   * @return the legacy version recorded for the storage's results, its version when none is
   *         recorded
   */
  public int getLegacyVersion( IResultXmlStorage storage ) {
    Integer version = _legacyVersions.get( storage.getResultId() );
    // Falls back to getVersion, which in turn falls back to the storage's own version.
    return version != null ? version.intValue() : getVersion( storage );
  }

  /**
   * @return <code>true</code> when the storage can read the results of the recorded version
   */
  public boolean isCompatible( IResultXmlStorage storage ) {
    int version = getVersion( storage );
    // An equal version is always compatible. Otherwise the storage decides.
    return (storage.getVersion() == version) || storage.isCompatible( version );
  }

  /**
   * Creates the <code>VersionInfos</code> element.
   */
  public Element store( Document document ) {
    // Entries are written in the order their result ids were first recorded.
    Element versionsElement = document.createElement( "VersionInfos" ); //$NON-NLS-1$
    for( Map.Entry<String, Integer> entry : _versions.entrySet() ) {
      Element storageElement = document.createElement( IResultsXmlTags.VERSION_INFO_TAG );
      storageElement.setAttribute( IResultsXmlTags.RESULT_STORAGE_ID_ATTR, entry.getKey() );
      storageElement.setAttribute( IResultsXmlTags.VERSION_ATTR, String.valueOf( entry.getValue() ) );
      // The legacy version is always written, e.g. version 3 with no legacy entry writes legacy 3.
      storageElement.setAttribute( IResultsXmlTags.LEGACY_VERSION_ATTR, String.valueOf( getLegacy( entry ) ) );
      versionsElement.appendChild( storageElement );
    }
    return versionsElement;
  }

  /**
   * Writes the <code>VersionInfos</code> element.
   */
  public void store( XMLStreamWriter xmlw ) throws XMLStreamException {
    // Must write the same elements and attributes as store(Document), since both are read back by
    // the same handler.
    xmlw.writeStartElement( "VersionInfos" ); //$NON-NLS-1$
    for( Map.Entry<String, Integer> entry : _versions.entrySet() ) {
      xmlw.writeStartElement( IResultsXmlTags.VERSION_INFO_TAG );
      XMLUtil.setAttribute( xmlw, IResultsXmlTags.RESULT_STORAGE_ID_ATTR, entry.getKey() );
      XMLUtil.setAttribute( xmlw, IResultsXmlTags.VERSION_ATTR, String.valueOf( entry.getValue() ) );
      XMLUtil.setAttribute( xmlw, IResultsXmlTags.LEGACY_VERSION_ATTR, String.valueOf( getLegacy( entry ) ) );
      xmlw.writeEndElement();
    }
    xmlw.writeEndElement();
  }

  /**
   * @return SAX handler that fills this manager from a <code>VersionInfos</code> element
   */
  public ContentHandler getVersionsSAXReader() {
    return new DefaultHandler() {
      @Override
      public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
        throws SAXException {
        // The section element itself carries no data.
        if( "VersionInfos".equals( sQName ) ) { //$NON-NLS-1$
          return;
        }
        // Any other element inside the section fails the whole read.
        if( !IResultsXmlTags.VERSION_INFO_TAG.equals( sQName ) ) {
          throw new SAXException( IResultSAXReader.ILLEGAL_TAG_MESSAGE );
        }
        String sResultId = attributes.getValue( IResultsXmlTags.RESULT_STORAGE_ID_ATTR );
        if( sResultId == null ) {
          throw new SAXException( IResultSAXReader.ATTRIBUTE_MISSING );
        }
        String sLegacyVersion = attributes.getValue( IResultsXmlTags.LEGACY_VERSION_ATTR );
        String sVersion = attributes.getValue( IResultsXmlTags.VERSION_ATTR );
        try {
          // Values are trimmed, so " 2 " reads as 2.
          if( sLegacyVersion != null ) {
            _legacyVersions.put( sResultId, Integer.valueOf( sLegacyVersion.trim() ) );
          }
          // files with the legacy attribute only keep their version there
          String sCurrent = sVersion != null ? sVersion : sLegacyVersion;
          // The version attribute wins, and with only the legacy attribute that value serves as
          // both. With neither, no entry is made and getVersion falls back to the storage.
          if( sCurrent != null ) {
            _versions.put( sResultId, Integer.valueOf( sCurrent.trim() ) );
          }
        } catch( NumberFormatException e ) {
          // A bad number fails the read instead of being skipped. A legacy value parsed before the
          // error stays recorded.
          throw new SAXException( "Illegal version of " + sResultId + ": " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    };
  }

  /**
   * With no legacy entry, the entry's own version is used.
   */
  private int getLegacy( Map.Entry<String, Integer> entry ) {
    Integer legacy = _legacyVersions.get( entry.getKey() );
    return legacy != null ? legacy.intValue() : entry.getValue().intValue();
  }

}
