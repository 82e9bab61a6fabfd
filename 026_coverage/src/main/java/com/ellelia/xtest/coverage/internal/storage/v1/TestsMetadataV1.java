/*
 * Tracks which encoded test ids belong to each stored coverage file key and rebuilds test case
 * identifiers by scanning the stored XML data files. setTestMappings records the ids from V1
 * metadata here and in the base class, cvgFileRemoved and clear drop them again, and
 * getOldEncodedTestIds gives the recorded set back. getAllTestCaseIds scans every stored file,
 * while getTestCaseIds scans only those for the given keys. Both use getTestsData, which reads
 * each CtxCvg element's test, tCase and props attributes into an identifier and adds it to a
 * sorted set.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.internal.storage.TestsMetadata;
import com.ellelia.xtest.coverage.internal.xml.CoverageXmlStorage;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgXmlUtil;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class TestsMetadataV1 extends TestsMetadata {

  private final CoverageXmlStorage _storage;
  /**
   * Holds the same set object as the metadata passed to setTestMappings, not a copy.
   */
  private final Map<LocRefKey, Set<String>> _storageKeysToTestIds = new HashMap<LocRefKey, Set<String>>();

  public TestsMetadataV1( CoverageXmlStorage storage ) {
    _storage = storage;
  }

  @Override
  public void cvgFileRemoved( LocRefKey key ) {
    // Removing the local entry before the base call means a later lookup of this key returns null.
    _storageKeysToTestIds.remove( key );
    super.cvgFileRemoved( key );
  }

  @Override
  public void clear() {
    _storageKeysToTestIds.clear();
    super.clear();
  }

  @Override
  public void setTestMappings( LocRefKey key, CoveredLocMetadata locMetadata ) {
    // Callers must pass CoveredLocMetadataV1; any other metadata type fails here with a
    // ClassCastException.
    Set<String> encodedTestIds = ( (CoveredLocMetadataV1) locMetadata ).getEncodedTestIds();
    super.setTestMappings( key, encodedTestIds );
    _storageKeysToTestIds.put( key, encodedTestIds );
  }

  @Override
  public Set<TestCaseIdentifier> getAllTestCaseIds() throws CoverageException {
    // Ordering and duplicate detection follow TestCaseIdComparator, so identifiers it judges equal
    // are kept once.
    Set<TestCaseIdentifier> testCaseIds = new TreeSet<TestCaseIdentifier>( new TestCaseIdComparator() );
    PerformanceMeter fullMeter = CoverageProfiler.getMeter( TestsMetadataV1.class, "getAllTestCaseIds_V1" );
    fullMeter.start();
    try {
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();

      // A null file for a key is logged and skipped, so one missing file does not stop the scan of
      // the rest.
      for( CoverageDataFile file : _storage.getStoredFiles().values() ) {
        if( file == null ) {
          Logger.getLogger().warn( "No file for coverage storage key" );
        } else {
          getTestsData( file, inputFactory, testCaseIds );
        }
      }
    } finally {
      fullMeter.stop();
    }

    return testCaseIds;
  }

  @Override
  public Collection<TestCaseIdentifier> getTestCaseIds( Collection<LocRefKey> locRefKeys ) throws CoverageException {
    Set<TestCaseIdentifier> testCaseIds = new TreeSet<TestCaseIdentifier>( new TestCaseIdComparator() );
    PerformanceMeter fullMeter = CoverageProfiler.getMeter( TestsMetadataV1.class, "getTestCaseIds_V1" );
    fullMeter.start();
    try {
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();

      Map<LocRefKey, CoverageDataFile> storedFiles = _storage.getStoredFiles();
      for( LocRefKey locRefKey : locRefKeys ) {
        // Keys with no stored file are logged and skipped; an empty key collection gives an empty
        // result.
        CoverageDataFile file = storedFiles.get( locRefKey );
        if( file == null ) {
          Logger.getLogger().warn( "No file for coverage storage key" );
        } else {
          getTestsData( file, inputFactory, testCaseIds );
        }
      }
    } finally {
      fullMeter.stop();
    }

    return testCaseIds;
  }

  @Override
  protected Set<String> getOldEncodedTestIds( LocRefKey key ) {
    // Returns null for a key never set or already removed.
    return _storageKeysToTestIds.get( key );
  }

  private static void getTestsData( CoverageDataFile cvgDataFile, XMLInputFactory inputFactory, Set<TestCaseIdentifier> testCaseIds ) throws CoverageException {
    InputStream inputStream = null;
    XMLEventReader eventReader = null;
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageXmlStorage.class, "getTestsData.FILE" );
    meter.start();
    try {
      inputStream = cvgDataFile.getInputStream();
      // The reader and stream are closed in the finally block, even when parsing fails.
      eventReader = inputFactory.createXMLEventReader( inputStream );

      while( eventReader.hasNext() ) {
        // nextTag moves past whitespace and comments to the next start or end tag.
        XMLEvent event = eventReader.nextTag();
        if( event == null ) {
          break;
        }
        // Only CtxCvg start elements add identifiers; other tags are passed over.
        if( CvgXmlUtil.isStartElement( event, "CtxCvg" ) ) {
          StartElement startElement = event.asStartElement();

          Iterator<?> attributesIter = startElement.getAttributes();
          String testId = null;
          String testCaseId = null;
          String testProps = null;
          // Attributes are matched by local name, so a namespace prefix does not change the match.
          while( attributesIter.hasNext() ) {
            Attribute attribute = (Attribute) attributesIter.next();
            QName attrName = attribute.getName();
            String sAttrName = attrName.getLocalPart();
            if( "test".equals( sAttrName ) ) {
              testId = attribute.getValue();
            } else if( "tCase".equals( sAttrName ) ) {
              testCaseId = attribute.getValue();
            } else if( "props".equals( sAttrName ) ) {
              testProps = attribute.getValue();
            }
          }
          if( testId == null ) {
            Logger.getLogger().error( "Test identifier not found in dynamic data CtxCvg element." );
          }

          // tCase and props stay null when absent and are passed on as null.
          TestCaseIdentifier tcId = CoverageUtil.getWeakTestCaseIdentifier( testId, testCaseId, testProps );
          testCaseIds.add( tcId );
        }
      }
    } catch( FileNotFoundException | XMLStreamException e ) {
      // Read failures are logged as warnings rather than thrown, and identifiers added before the
      // failure stay in the result set.
      Logger.getLogger().warn( "IO problem while getting test data: ", e );
    } finally {
      STAXUtil.close( eventReader );
      IOUtils.close( inputStream );
      // The meter stops even after a failure, so each timing covers the whole read of one file.
      meter.stop();
    }
  }

}
