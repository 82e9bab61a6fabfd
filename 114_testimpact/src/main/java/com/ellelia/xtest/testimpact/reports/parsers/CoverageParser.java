package com.ellelia.xtest.testimpact.reports.parsers;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser special for working with coverage.xml
 * 
 */
public class CoverageParser {

  /**
   * If coverage data was recorded using Java, NUnit, or JUnit, loc relates to a whole
   * test Java file. If Coverage data was collected in C/C++, loc tag relates to a single
   * test function
   * 
   * @param coverageXmlFile - scans coverage xml file and parse every loc tag
   * @return list of parsed loc resources (loc resource relates to a test file for
   *         Java/JUnit/NUnit or to a concrete test function for C/C++)
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static List<Resource> parseLocResource( File coverageXmlFile )
    throws IOException,
    ParserConfigurationException,
    SAXException {
    // Collects one Resource for every Loc element in document order, so duplicate Loc entries
    // produce duplicate resources.
    LocHandler locHandler = new LocHandler();

    try( BufferedInputStream bis = new BufferedInputStream( new FileInputStream( coverageXmlFile ) ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, locHandler );
    }

    return locHandler.getLocs();
  }

  /**
   * Parses IDs from XML attributes named "test" and "testRefs". The attribute "test"
   * holds concrete test ID. The attribute "testRefs" points to one or more attributes
   * named "testRef" of tags "Test".
   * 
   * @param coverageXmlFile - coverage file for parsing coverage data
   * @param locRefFilter - selects the locRefs whose coverage data is taken into account
   * @return set of test IDS
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static Set<String> parseLocRelatedTestIds( File coverageXmlFile,
                                                    Predicate<String> locRefFilter )
    throws IOException,
    ParserConfigurationException,
    SAXException {
    // The filter decides which CvgData blocks count. Test IDs are gathered only from CtxCvg
    // elements nested inside a block the filter accepted.
    LocRelatedTestIdsHandler locRelatedTestIdsHandler = new LocRelatedTestIdsHandler( locRefFilter );

    try( BufferedInputStream bis = new BufferedInputStream( new FileInputStream( coverageXmlFile ) ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, locRelatedTestIdsHandler );
    }

    return locRelatedTestIdsHandler.getTestIds();
  }

  // Reads the "ver" attribute of the coverage tag within the first lines, -1 if not found
  static int getCoverageVersion( Path coveragePath ) throws IOException {
    // Only the first five lines are scanned, using the platform's native encoding. A coverage tag
    // placed later gives -1.
    try( LineNumberReader lnr = new LineNumberReader( new InputStreamReader( Files.newInputStream( coveragePath ), EncodingUtil.getNativeEncoding() ) ) ) {
      String sLine = null;

      while( ((sLine = lnr.readLine()) != null) &&
             (lnr.getLineNumber() <= 5) ) {
        // The match is case-insensitive and needs a space after the tag name, so a bare
        // "<coverage>" is skipped.
        if( !sLine.toLowerCase().contains( "<coverage " ) ) {
          continue;
        }

        // Splitting on single spaces means the attribute must be written exactly as ver="N" with
        // no spaces around "=".
        String[] aToken = sLine.split( " " );
        for( String sToken : aToken ) {
          if( (sToken != null) &&
              sToken.startsWith( "ver=\"" ) ) {
            // Takes the text between the leading ver=" and the next quote, so ver="3", ver="3">
            // and ver="3"/> all give 3.
            String sValue = sToken.substring( 5, sToken.indexOf( '"', 5 ) );
            return Integer.parseInt( sValue );
          }
        }
      }
    }
    return -1;
  }

  private static class LocHandler extends DefaultHandler {

    private ArrayList<Resource> _cResource = new ArrayList<Resource>();

    /**
     * Takes Loc element attributes and map them into respective resource
     */
    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes ) {
      if( "Loc".equals( sQName ) ) {
        String sLocRefAttribute = attributes.getValue( "locRef" );
        String sUriAttribute = attributes.getValue( "uri" );
        String sHashAttribute = attributes.getValue( "hash" );

        // The hash is read as an unsigned 64-bit value into a signed long, so values above
        // Long.MAX_VALUE come out negative.
        long hash = ULong.parseLong( sHashAttribute );

        Resource resource = new Resource( sUriAttribute, hash, sLocRefAttribute );

        _cResource.add( resource );

      }
    }

    /**
     * Return parsed resources
     * 
     * @return all parsed resources
     */
    public List<Resource> getLocs() {
      return _cResource;
    }
  }

  private static class LocRelatedTestIdsHandler extends DefaultHandler {

    private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( LocRelatedTestIdsHandler.class );

    private final Predicate<String> _locRefFilter;
    /**
     * Maps testRef to test ID. A Test element must come before any CtxCvg that refers to it, or
     * the lookup returns null.
     */
    private Map<String, String> _hTestRefTestId = new HashMap<>();
    private Set<String> _hsTestIds = new HashSet<>();
    private boolean _bModifiedResource = false;

    public LocRelatedTestIdsHandler( Predicate<String> locRefFilter ) {
      _locRefFilter = locRefFilter;
    }

    public Set<String> getTestIds() {
      return _hsTestIds;
    }

    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes ) {
      if( "Test".equals( sQName ) ) {
        String sTestRef = attributes.getValue( "testRef" );
        String sId = attributes.getValue( "id" );

        if( sTestRef != null &&
            sId != null ) {
          _hTestRefTestId.put( sTestRef, sId );
        }
      } else if( "CvgData".equals( sQName ) ) {
        String sLocRef = attributes.getValue( "locRef" );
        // The filter is called even when locRef is null, so the predicate has to accept a null
        // input.
        if( _locRefFilter.test( sLocRef ) ) {
          _bModifiedResource = true;
        }
      } else if( _bModifiedResource &&
                 "CtxCvg".equals( sQName ) ) {

        String sTestId = attributes.getValue( "test" );

        if( sTestId == null ) {
          String sTestRefs = attributes.getValue( "testRefs" );

          if( sTestRefs == null ) {
            _LOGGER.debug( "TIA-CORE: Null testRefs attribute for " + sQName );
            return;
          }

          // testRefs is a space-separated list, for example "t1 t2" gives two lookups.
          String[] aTestRef = sTestRefs.split( " " );

          for( String testRefId : aTestRef ) {
            String sBasedTest = _hTestRefTestId.get( testRefId );

            // An unknown ref adds null to the result set, and the HashSet accepts it.
            _hsTestIds.add( sBasedTest );
          }

        } else {
          // The "NO_TEST" marker means coverage that no test owns, so it is left out.
          if( !"NO_TEST".equals( sTestId ) ) {
            _hsTestIds.add( sTestId );
          }
        }
      }
    }

    @Override
    public void endElement( String uri, String localName, String qName ) {
      // Resetting the flag here keeps CtxCvg elements outside an accepted CvgData from being
      // counted. CvgData elements are assumed not to nest.
      if( "CvgData".equals( qName ) )
        _bModifiedResource = false;
    }
  }
}
