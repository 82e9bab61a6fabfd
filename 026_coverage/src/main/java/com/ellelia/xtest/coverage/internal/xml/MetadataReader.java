/*
 * Collects coverage metadata from SAX callbacks that a parser handler forwards to startElement and
 * endElement. A "CvgData" element is checked and records the type id and affecting sessions. A
 * "Rep" element stores repository properties, and a "Loc" element builds a ReadLocation from them.
 * getMetadata then hands these values to a subclass's createMetadata. A "Rep" element has to come
 * before its "Loc", because the location uses whatever repository was read last.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.SAXIncompatibleVersionException;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class MetadataReader {

  private final CoverageFactoriesManager _factoriesManager;
  private String _sCvgTypeId = null; 
  private String _sVersion = null;
  private String _sCvgTypeVersion = null;
  private Properties _readRepository = null;
  private ReadLocation _readLocation = null;
  /**
   * Starts as an empty set, so getMetadata before any "CvgData" element gets no sessions rather
   * than null.
   */
  private Set<String> _affectingSessions = new HashSet<String>();
  /**
   * When true, parsing ends as soon as the first "Loc" element closes.
   */
  protected final boolean _bStopAfterRead;
  
  public MetadataReader( CoverageFactoriesManager factoriesManager, boolean bStopAfterRead ) {
    _bStopAfterRead = bStopAfterRead;
    _factoriesManager = factoriesManager;
  }
  
  public CoveredLocMetadata getMetadata() {
    return createMetadata( _sCvgTypeId, _readLocation, _affectingSessions );
  }

  protected abstract String getStorageVersion();

  protected abstract CoveredLocMetadata createMetadata( String sCvgTypeId, ReadLocation readLocation,
                                                        Set<String> affectingSessions );

  public void startElement( String sQName, Attributes atts ) throws SAXException {
    if( "CvgData".equals( sQName ) ) {
      // new coverage data stored
      _sCvgTypeId = atts.getValue( "type" );
      // A blank type or version is a format error, but a version mismatch throws
      // SAXIncompatibleVersionException instead, keeping skipped files apart from broken ones.
      if( (_sCvgTypeId == null) || (_sCvgTypeId.trim().length() <= 0) ) {
        throw new SAXException( "Wrong format of coverage xml document." );
      }
      _sVersion = atts.getValue( "ver" );
      if( UString.isEmpty( _sVersion ) ) {
        throw new SAXException( "Wrong format of coverage xml document." );
      }
      if( !getStorageVersion().equals( _sVersion ) ) {
        // no compatible coverage storage reader
        Logger.getLogger().debug(
            "Skip incompatible coverage storage file in version \"" + _sVersion + "\"" );
        throw new SAXIncompatibleVersionException( "Incompatible coverage storage." );
      }

      ICoverageTypeFactory cvgTypeFactory = _factoriesManager.getFactory( _sCvgTypeId );
      if( cvgTypeFactory == null ) {
        throw new SAXException( "Unrecognized coverage type: " + _sCvgTypeId );
      }
      
      _sCvgTypeVersion = atts.getValue( "cvgTypeVer" );
      // The stored coverage-type version must suit both the type's factory and this reader's
      // storage version; a null "cvgTypeVer" is passed on unchanged.
      if( !CvgXmlUtil.isCompatible(cvgTypeFactory, _sCvgTypeVersion, getStorageVersion()) ) {
        // no compatible coverage data reader
        Logger.getLogger().debug(
            "Skip incompatible data for coverage type \"" + _sCvgTypeId +
            "\" in version \"" + _sCvgTypeVersion + "\"" );
        throw new SAXIncompatibleVersionException( "Incompatible coverage storage." );
      }
      String affectingSessions = atts.getValue( "sessions" );
      // For example, sessions="s1 s2 s1" gives the set {s1, s2}.
      _affectingSessions = parseElements( affectingSessions, " " );
    } else if( "Loc".equals( sQName ) ) {
      // stored Location created and directly after processed
      _readLocation = new ReadLocation( 
        _factoriesManager.getLocationsReferences(), atts, _readRepository );
    } else if( "Rep".equals( sQName ) ) {
      // repository element created and directly after processed
      _readRepository = LocationUtil.readStoredRepository( atts );
    }
  }

  public void endElement( String sQName ) throws SAXException {
    if( "Loc".equals( sQName ) ) {
      if( _bStopAfterRead ) {
        // no needs to continue parsing. Metadata has been loaded.
        throw new SAXInterruptException();
      }
    }
  }

  /**
   * Splits on any character in delim, so repeated delimiters yield no empty tokens. Duplicates
   * merge in the set, and a null or empty string gives an empty set.
   */
  private static Set<String> parseElements( String elementsString, String delim ) {
    Set<String> elements = new HashSet<String>();
    if( UString.isEmpty( elementsString ) ) {
      return elements;
    }
    StringTokenizer tokenizer = new StringTokenizer( elementsString, delim );
    while( tokenizer.hasMoreTokens() ) {
      elements.add( UString.weakIntern( tokenizer.nextToken() ) );
    }
    return elements;
  }

}
