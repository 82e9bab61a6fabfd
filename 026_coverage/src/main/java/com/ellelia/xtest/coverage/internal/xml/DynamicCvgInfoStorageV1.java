/*
 * Writes one item's dynamic coverage results in the first format, as one "CtxCvg" element per test
 * case carrying the test identity and the covered ids and counts. storeDynamicCoverageInfo writes
 * the test attributes itself. It then passes a DynCvgInfoHandlerV1 to the inherited
 * storeDynamicData, which calls back handleCoverage or handleCoverageAndCounts to put the data
 * attributes on the still-open element. getReader returns the DynamicCvgInfoReader that reads
 * these attributes back.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The storage of {@link IDynamicCoverageInfo} in the first format.
 */
public class DynamicCvgInfoStorageV1 extends AbstractDynamicCvgInfoStorage {

  /**
   * Creates a new {@code DynamicCvgInfoStorageV1} specified coverage version.
   *
   * @param sCvgTypeId ID of coverage type which is written by this storage.
   */
  public DynamicCvgInfoStorageV1( String sCvgTypeId ) {
    super( sCvgTypeId );
  }

  @Override
  public ICoverageInfoSAXReader<IDynamicCoverageInfo> getReader( String cvgTypeVersion,
                                                                 final ITestableInput responder,
                                                                 final Map<String, TestCaseIdentifier> tests,
                                                                 final Map<String, CoverableItem> covableMap ) {
    // The decision and line version-1 formats share this layout; any other version yields null.
    if( ICoverageConstants.DECISION_COVERAGE_STORAGE_VER1.equals( cvgTypeVersion )
      || ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( cvgTypeVersion ) ) {
      // Only the coverage type and responder are passed; test identity is read back from each
      // element's own "test", "tCase" and "props" attributes.
      return new DynamicCvgInfoReader( _sCvgTypeId, responder );
    }
    return null;
  }

  /**
   * In this format an item is identified by its own coverable item id in the "item" attribute.
   */
  @Override
  protected void writeCovItemIdentifier( XMLStreamWriter xmlw, IItemDynamicCoverageInfo covItemInfo )
      throws XMLStreamException {
    //    covered item
    xmlw.writeAttribute( "item", covItemInfo.getCoverableItemId() );
  }

  @Override
  protected void storeDynamicCoverageInfo(final XMLStreamWriter xmlw, final CoveredLocMetadata covLocs, final IItemDynamicCoverageInfo dynInfo) throws XMLStreamException {
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynInfo.getResultsMap();
    final Iterator<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> iter = resultsMap.entrySet().iterator();
    while( iter.hasNext() ) {
      // The element is opened before any attribute is written, because an XMLStreamWriter accepts
      // attributes only right after a start element.
      xmlw.writeStartElement( "CtxCvg" );

      final Map<String, String> attrsMap = new HashMap<String, String>();
      final Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry = iter.next();
      final TestCaseIdentifier tcIdentifier = entry.getKey();
      // "test" is always written, while "tCase" and "props" are written only when non-null,
      // matching the reader, which requires "test" and treats the others as optional. For example,
      // test id T with no test case yields test="T" only.
      attrsMap.put( "test", tcIdentifier.getTestId() );
      final String sTestCaseId = tcIdentifier.getTestCaseId();
      if( sTestCaseId != null ) {
        attrsMap.put( "tCase", sTestCaseId );
      }
      final String sProperties = tcIdentifier.getTestProperties();
      if( sProperties != null ) {
        attrsMap.put( "props", sProperties );
      }
      XMLUtil.writeElementAttributes( xmlw, attrsMap );

      Collection<CoverageDynamicData> elemData = entry.getValue();
      // A new handler per entry writes straight onto the open CtxCvg element, so storeDynamicData
      // has to finish before writeEndElement closes it.
      final DynCvgInfoHandler handler = new DynCvgInfoHandlerV1( xmlw );
      storeDynamicData( handler, elemData );
      xmlw.writeEndElement(); // CtxCvg
    }
  }

  /**
   * {@link DynCvgInfoHandlerV1} is just a wrapper for {@link XMLStreamWriter} which writes dynamic coverage in the first
   * version.
   */
  private static class DynCvgInfoHandlerV1 extends DynCvgInfoHandler {

    final XMLStreamWriter xmlw;

    private DynCvgInfoHandlerV1( XMLStreamWriter xmlw ) {
      this.xmlw = xmlw;
    }

    /**
     * Writes each key/value pair as an attribute of the currently open element.
     */
    void handleAttribute( String key, String value ) throws XMLStreamException {
      xmlw.writeAttribute( key, value );
    }

    @Override
    void handleCoverage( String coverage ) throws XMLStreamException {
      // Coverage alone goes into "ids", with no "cnts" attribute.
      handleAttribute( "ids", coverage );
    }

    @Override
    void handleCoverageAndCounts( String coverage, String counts ) throws XMLStreamException {
      // With counts, "ids" and "cnts" go on the same element, in that order.
      handleAttribute( "ids", coverage );
      handleAttribute( "cnts", counts );
    }
  }

}
