/*
 * Reads V1 coverage statistics through the base statistics reader, adding a metadata reader that
 * knows the V1 Tests element. The inner reader takes the space-separated ids attribute from that
 * element into a set. Every metadata object it creates afterwards carries that set. Other elements
 * go to the base MetadataReader. The Tests element must be seen before metadata is created for the
 * ids to be attached.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgStatisticsReader;
import com.ellelia.xtest.coverage.internal.xml.MetadataReader;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * See {@link CvgStatisticsReader}
 */
public class CvgStatisticsReaderV1 extends CvgStatisticsReader {

  public CvgStatisticsReaderV1( CoverageFactoriesManager factoriesManager, CoveredLocMetadata metadata ) {
    super( factoriesManager, metadata );
  }

  public CvgStatisticsReaderV1( CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly ) {
    super( factoriesManager, bReadMetadataOnly );
  }

  @Override
  protected MetadataReader createMetadataReader( CoverageFactoriesManager factoriesManager, boolean bStopAfterRead ) {
    return new InternalMetadataReader( factoriesManager, bStopAfterRead );
  }

  /**
   * See {@link MetadataReader}
   */
  private static class InternalMetadataReader extends MetadataReader {
  
    /**
     * Stays null until a Tests element is met, and is replaced by a new set for each Tests
     * element.
     */
    private Set<String> _testIds = null;
  
    InternalMetadataReader(CoverageFactoriesManager factoriesManager, boolean bStopAfterRead  ) {
      super( factoriesManager, bStopAfterRead );
    }
  
    @Override
    protected CoveredLocMetadata createMetadata( String sCvgTypeId, ReadLocation readLocation, Set<String> affectingSessions ) {
      // Passes the current set itself, so several metadata objects made after one Tests element
      // share it.
      return new CoveredLocMetadataV1( sCvgTypeId, readLocation, _testIds, affectingSessions );
    }
  
    @Override
    public void startElement( String sQName, Attributes atts ) throws SAXException {
      // The Tests element is handled here alone and is not passed to the base reader.
      if( "Tests".equals( sQName ) ) {
        String sIds = atts.getValue( "ids" );
        // A missing ids attribute gives an empty set through parseElements.
        _testIds = parseElements( sIds, " " );
      } else {
        super.startElement( sQName, atts );
      }
    }
  
    @Override
    protected String getStorageVersion() {
      return CoverageStorageFactory.StorageVersion.V1.versionId;
    }
  
    private static Set<String> parseElements( final String elementsString, String delim ) {
      Set<String> elements = new HashSet<String>();
      // A null or empty string yields an empty set, never null.
      if( !UString.isEmpty( elementsString ) ) {
        // StringTokenizer skips runs of delimiters, so "a  b" gives two ids, a and b.
        StringTokenizer tokenizer = new StringTokenizer( elementsString, delim );
        while( tokenizer.hasMoreTokens() ) {
          // Each id is interned weakly so that equal ids read from many files can share one
          // string.
          elements.add( UString.weakIntern( tokenizer.nextToken() ) );
        }
      }
      return elements;
    }
  
  }
}
