/*
 * Writes the V1 Tests element for covered location data and returns metadata that also holds the
 * set of encoded test ids written. writeTestCaseStats walks every dynamic coverage info and every
 * test case key in its results map. It keeps each encoded id once, joined by single spaces into
 * the ids attribute, which CvgStatisticsReaderV1 splits again on spaces.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageXmlWriter;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgXmlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * See {@link CoverageXmlWriter}
 */
public class CoverageWriterV1 extends CoverageXmlWriter {

  CoverageWriterV1( IParasoftServiceContext serviceContext, CoverageFactoriesManager factoriesManager ) {
    super( serviceContext, factoriesManager );
  }

  @Override
  protected String getStorageVersion() {
    return CoverageStorageFactory.StorageVersion.V1.versionId;
  }

  @Override
  protected CoveredLocMetadataV1 writeTestCaseStats( XMLStreamWriter xmlw, List<IDynamicCoverageInfo> dynamicInfos, CoveredLocMetadata coveredLocMetadata ) throws XMLStreamException {
    // The element is opened and closed within this call, so the caller's writer is at the same
    // depth afterwards.
    xmlw.writeStartElement( "Tests" );

    // Duplicates are dropped after encoding, so test cases sharing one test id, or one id
    // appearing in several infos, are written once.
    Set<String> encodedTestIds = new HashSet<String>();

    StringBuffer sbTestIdsList = new StringBuffer();
    // Keeps a separator from being placed before the first id.
    boolean bAppendSeparator = false;
    for( IDynamicCoverageInfo dynamicInfo : dynamicInfos ) {
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> results = dynamicInfo.getResultsMap();
      for( TestCaseIdentifier tcIdentifier : results.keySet() ) {
        String sEncodedTestId = CvgXmlUtil.encodeAttrForMetadata( tcIdentifier.getTestId() );
        // For infos whose keys give ids a, b and then b, the attribute becomes "a b" and the set
        // holds two entries.
        if( encodedTestIds.add( sEncodedTestId) ) {
          if( bAppendSeparator ) {
            sbTestIdsList.append( " " );
          } else {
            bAppendSeparator = true;
          }
          sbTestIdsList.append( sEncodedTestId );
        }
      }
    }

    String sTestIdsList = sbTestIdsList.toString();
    // With no infos or empty results maps, the attribute is still written, as an empty string.
    xmlw.writeAttribute( "ids", sTestIdsList );
    xmlw.writeEndElement();

    // The returned metadata carries the same set that was used to build the attribute.
    return new CoveredLocMetadataV1( coveredLocMetadata, encodedTestIds );
  }
}
