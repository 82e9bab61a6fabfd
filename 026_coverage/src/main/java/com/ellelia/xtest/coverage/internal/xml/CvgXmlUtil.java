package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.SAXIncompatibleVersionException;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.internal.IVersioned;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

/**
 * Utility class for coverage readers and writers.
 */
public final class CvgXmlUtil {

  /** Error message for the wrong coverage xml format. */
  public static final String WRONG_FORMAT_MESSAGE = "Wrong format of coverage xml document."; //$NON-NLS-1$

  /** Attributes separator for tests metadata. */
  public static final String METADATA_ATTR_SEPARATOR = " "; //$NON-NLS-1$
  
  /** Attributes separator for single test case metadata. */
  public static final String METADATA_ATTR_ENCODED_SEPARATOR = "+"; //$NON-NLS-1$

  private CvgXmlUtil() {
    // hidden constructor to guarantee non-instantiability
  }

  /**
   * @return <code>true</code> if stored storage version name is within supported range or <code>false</code> otherwise
   */
  public static boolean isCompatible( IVersioned versioned, String version, String storageVersion ) {
    // An exact version-name match is enough; otherwise the versioned object decides, taking the
    // storage version into account.
    if( versioned.getVersionIdInStorage().equals( version ) ) {
      // version name is good
      return true;
    }
    return versioned.isStorageCompatible( version, storageVersion );
  }

  /**
   * @param cvgDataFile
   * @param reader
   * @param parser
   * @return CoveredLocMetadata or null if an error occured
   */
  public static CoveredLocMetadata loadMetadata( CoverageDataFile cvgDataFile,
                                                 CvgStatisticsReader reader,
                                                 SAXParser parser ) {
    InputStream stream = null;
    CoveredLocMetadata cvgMetadata = null;
    try {
      stream = cvgDataFile.getInputStream();
      cvgMetadata = loadMetadata( reader, stream, cvgDataFile, parser );
    }
    catch( FileNotFoundException fnfe ) {
      // Every failure is logged and null is returned, so callers cannot tell a missing file from a
      // bad one.
      Logger.getLogger().error( "Can't read file: " + cvgDataFile + " because " + fnfe.getMessage() );
    }
    catch( Exception ex ) {
      Logger.getLogger().error( ex );
    }
    finally {
      IOUtils.close( stream );
    }
    return cvgMetadata;
  }

  /**
   * @param parser
   * @param inputStream
   * @return CoveredLocMetadata or null if an error occured
   */
  public static CoveredLocMetadata loadMetadata( CvgStatisticsReader reader, InputStream inputStream, CoverageDataFile cvgFile, SAXParser parser ) {
    initCvgReader( reader, inputStream, cvgFile, parser );
    return reader.getMetadata();
  }

  /**
   * @param parser
   * @param inputStream
   * @return ReadCvgStatistics or null if an error occured
   */
  public static ReadCvgStatistics loadStatistics( CvgStatisticsReader reader, InputStream inputStream, CoverageDataFile cvgFile, SAXParser parser ) {
    initCvgReader( reader, inputStream, cvgFile, parser );
    return reader.getStatistics();
  }

  private static void initCvgReader( CvgStatisticsReader reader, InputStream inputStream, CoverageDataFile cvgFile, SAXParser parser ) {
    try {
      // A SAX format error or incompatible version deletes the data file, so it will be rebuilt;
      // I/O and factory errors keep it. The reader is returned partly filled in all cases.
      parser.parse( inputStream, reader );
    }
    catch( SAXInterruptException e ) {
      // ok
    }
    catch( SAXIncompatibleVersionException sive ) {
      Logger.getLogger().info( sive );
      cvgFile.delete();
    }
    catch( SAXException saxe ) {
      Logger.getLogger().error( saxe );
      cvgFile.delete();
    }
    catch( FactoryConfigurationError fce ) {
      Logger.getLogger().error( fce );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    }
  }

  /**
   * @param cvgDataFile
   * @param reader
   * @param parser
   * @return ReadCvgStatistics or null if an error occured
   */
  public static ReadCvgStatistics loadStatistics( CoverageDataFile cvgDataFile,
                                                  CvgStatisticsReader reader,
                                                  SAXParser parser ) {
    InputStream stream = null;
    ReadCvgStatistics cvgStatistics = null;
    try {
      stream = cvgDataFile.getInputStream();
      cvgStatistics = loadStatistics( reader, stream, cvgDataFile, parser );
    }
    catch( FileNotFoundException fnfe ) {
      Logger.getLogger().error( "Can't read file: " + cvgDataFile + " because " + fnfe.getMessage() );
    }
    catch( Exception ex ) {
      Logger.getLogger().error( ex );
    }
    finally {
      IOUtils.close( stream );
    }
    return cvgStatistics;
  }

  /**
   * Convert string to an attribute value before storing it in metadata.
   * 
   * @param attr attribute to encode
   * @return correctly encoded string to store in metadata
   */
  public static String encodeAttrForMetadata( String attr ) {
    // A non-null result means illegal characters were replaced with question marks; null means the
    // input had none, so the original is kept.
    String sFixedAttr = XMLUtil.replaceIllegalCharsWithQuestionMarks( attr );
    if( sFixedAttr != null ) {
      Logger.getLogger().debug( "Illegal characters replaced in test identifier: " + attr );
      attr = sFixedAttr;
    }
    // Spaces become "+", because space separates attributes in metadata; "a b" is stored as "a+b".
    String afterReplacement = attr.replace( CvgXmlUtil.METADATA_ATTR_SEPARATOR,
        CvgXmlUtil.METADATA_ATTR_ENCODED_SEPARATOR );
    return UString.weakIntern( afterReplacement );
  }
  
  /**
   * Checks whether given XML event starts with given element.
   * @param element to check
   * @param sTag tag name
   * @return <code>true</code> if <code>element</code> represents/starts XML element named <code>sTag</code>, false otherwise
   */
  public static boolean isStartElement( XMLEvent element, String sTag ) {
    if( element.isStartElement() ) {
      StartElement startElement = element.asStartElement();
      String localPart = startElement.getName().getLocalPart();
      if( sTag.equals( localPart ) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Checks whether given XML event ends given element.
   * @param element to check
   * @param sTag tag name
   * @return <code>true</code> if <code>element</code> represents/ends XML element named <code>sTag</code>, false otherwise
   */
  public static boolean isEndElement( XMLEvent element, String sTag ) {
    if( element.isEndElement() ) {
      EndElement startElement = element.asEndElement();
      String localPart = startElement.getName().getLocalPart();
      if( sTag.equals( localPart ) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Compact a string of integer elements separated by spaces. For ex input str 5 1 6 9 7 12 13 14 15 will output 1 5-7
   * 9 12-15.
   * 
   * @param sCoverablesList of integers separated by spaces
   * @return a compacted string of integers
   */
  public static String compactIntegerArrays( String sCoverablesList ) {
    // Every token must parse as an int, or the sort throws NumberFormatException; sorting is by
    // numeric value, so "10" comes after "9".
    List<String> coverablesList = Arrays.asList( sCoverablesList.split( " " ) ); //$NON-NLS-1$
    // A single value, or an empty input, is returned unchanged.
    if( coverablesList.size() <= 1 ) {
      return sCoverablesList;
    }
    Collections.sort( coverablesList, new Comparator<String>() {
      @Override
      public int compare( String s1, String s2 ) {
        return Integer.valueOf( s1 ).compareTo( Integer.valueOf( s2 ) );
      }
    } );

    StringBuilder compactedIntegers = new StringBuilder();
    boolean isSequentNumber = false;
    int prevNumber = 0;
    for( Iterator<String> coverablesIterator = coverablesList.iterator(); coverablesIterator.hasNext(); ) {
      int token = Integer.parseInt( coverablesIterator.next() );
      // The first token starts the output; later tokens either extend a run or close it.
      if( "".equals( compactedIntegers.toString() ) ) { //$NON-NLS-1$
        compactedIntegers.append( token );
      }
      else {
        if( prevNumber == token - 1 ) {
          isSequentNumber = true;
          prevNumber = token;
          // While consecutive values continue, output is delayed until the run ends; on the last
          // token the run is flushed at once.
          if( coverablesIterator.hasNext() ) {
            continue;
          }
        }
        if( isSequentNumber ) {
          compactedIntegers.append( "-" ).append( prevNumber ); //$NON-NLS-1$
          // If the final token ended the run, it was already written as the range end, so it is
          // not written again.
          if( prevNumber != token ) {
            compactedIntegers.append( " " ).append( token ); //$NON-NLS-1$
          }
          isSequentNumber = false;
        }
        else {
          compactedIntegers.append( " " ).append( token ); //$NON-NLS-1$
        }
      }
      prevNumber = token;
    }
    return compactedIntegers.toString();
  }

  /**
   * Decodes sequences of integers from the given coverables list. When two integers separated by '-' are detected, the
   * decoder will add all elements between those two ranges into set.
   * 
   * @param sCoverablesList
   *          an integer sequence
   * @return list of decoded integers
   */
  public static List<Integer> readCompactedIntegersToList( String sCoverablesList ) {
    // Null or blank input gives an immutable empty list.
    if( sCoverablesList == null || "".equals( sCoverablesList.trim() ) ) { //$NON-NLS-1$
      return Collections.emptyList();
    }
    sCoverablesList = CvgXmlUtil.readCompactedIntegersToString( sCoverablesList );
    String[] tmpCvgItems = sCoverablesList.split( " " ); //$NON-NLS-1$
    List<Integer> resultList = new ArrayList<>();
    for( String num : tmpCvgItems ) {
      resultList.add( Integer.valueOf( num ) );
    }
    return resultList;
  }

  /**
   * Decodes sequences of numbers from the given coverables list saved as string.
   * 
   * @param sCoverablesList
   *          a number sequence
   * @return decoded numbers sequences
   */
  public static String readCompactedIntegersToString( String sCoverablesList ) {
    if( sCoverablesList.contains( "-" ) ) { //$NON-NLS-1$
      StringTokenizer coverablesTokenizer = new StringTokenizer( sCoverablesList );
      StringBuilder sBuilder = new StringBuilder();
      while( coverablesTokenizer.hasMoreTokens() ) {
        String token = coverablesTokenizer.nextToken();
        if( token.contains( "-" ) ) { //$NON-NLS-1$
          String[] arr = token.split( "-" ); //$NON-NLS-1$
          // A token like "1-2-3" makes the whole result empty rather than a partial list, and the
          // split below then yields a single empty string, which Integer.valueOf rejects.
          if( arr.length != 2 ) {
            return ""; //$NON-NLS-1$
          }
          StringBuilder tokenBuilder = new StringBuilder();
          // Ranges expand inclusively, e.g. "3-5" becomes "3 4 5"; a reversed range such as "5-3"
          // adds nothing.
          for( int i = Integer.valueOf( arr[0] ); i <= Integer.valueOf( arr[1] ); i++ ) {
            tokenBuilder.append( i ).append( " " ); //$NON-NLS-1$
          }
          sBuilder.append( tokenBuilder );
        }
        else {
          sBuilder.append( token ).append( " " ); //$NON-NLS-1$
        }
      }
      return sBuilder.toString().trim();
    }
    return sCoverablesList;
  }
  
  /**
   * Returns a new string with converted space separated identifiers
   * 
   * @param ids - string with original ids
   * @param idElemRefMap
   * @return string with converted ids
   */
  public static String convertIds( String ids, Map<String, String> idElemRefMap ) {
    if( idElemRefMap.isEmpty() ) { // No need to convert
      return ids;
    }
    String[] idsArray = ids.split( " " ); //$NON-NLS-1$
    for( int i = 0; i < idsArray.length; i++ ) {
      // An id missing from the map becomes null in the array; the conversion then works on that
      // array.
      idsArray[i] = idElemRefMap.get( idsArray[i] );
    }
    String sIdsArray = StringUtil.convertStringArrayToString( idsArray );
    // The converted string is passed to UString.chop before it is returned.
    return UString.chop( sIdsArray );
  }
}
