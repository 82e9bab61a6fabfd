package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorageV2;
import com.ellelia.xtest.coverage.internal.storage.v2.CoveredLocMetadataV2;
import com.ellelia.xtest.coverage.internal.storage.v2.IDecisionCoverageInfoXmlStorageV2;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The class {@code DynamicCvgInfoStorageV2} is responsible for saving dynamic coverage (coverage results)
 * in the second format version.
 */
public class DynamicCvgInfoStorageV2 extends AbstractDynamicCvgInfoStorage implements
    ICoverageInfoXmlStorageV2<IDynamicCoverageInfo>, IDecisionCoverageInfoXmlStorageV2 {

  private final IdItemRefMapper        _idItRefMapper = new IdItemRefMapper();
  private Map<String, String> _idElemRefMap;

  /**
   * Creates a new {@code DynamicCvgInfoStorageV2} specified coverage version.
   *
   * @param sCvgTypeId ID of coverage type which is written by this storage.
   */
  public DynamicCvgInfoStorageV2( String sCvgTypeId ) {
    super( sCvgTypeId );
  }

  @Override
  public ICoverageInfoSAXReader<IDynamicCoverageInfo> getReader(String cvgTypeVersion,
                                                                final ITestableInput responder,
                                                                final Map<String, TestCaseIdentifier> tests,
                                                                final Map<String, CoverableItem> covableMap) {
    if(ICoverageConstants.DECISION_COVERAGE_STORAGE_VER1.equals(cvgTypeVersion)
        || ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals(cvgTypeVersion)) {
        return new DynamicCvgInfoReaderV2(_sCvgTypeId, responder, tests);
    }
    return null;
  }

  @Override
  protected void writeCovItemIdentifier( XMLStreamWriter xmlw, IItemDynamicCoverageInfo covItemInfo )
      throws XMLStreamException {
    // covered item reference
    xmlw.writeAttribute( "itemRef", this._idItRefMapper.mapId( covItemInfo.getCoverableItemId() ) );
  }

  /**
   * Groups the results of all test cases by identical coverage string, so one CtxCvg element lists
   * every test with that coverage instead of repeating it per test.
   */
  @Override
  protected void storeDynamicCoverageInfo( XMLStreamWriter xmlw,
                                           CoveredLocMetadata covLocs,
                                           IItemDynamicCoverageInfo dynInfo) throws XMLStreamException {
    final Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynInfo.getResultsMap();
    final Iterator<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> iter = resultsMap.entrySet().iterator();
    final Map<String, JointDynCvgInfo> cvgData = new HashMap<String, JointDynCvgInfo>();

    while( iter.hasNext() ) {
      final Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry = iter.next();
      final TestCaseIdentifier tcIdentifier = entry.getKey();

      // Requires version 2 metadata; other metadata types fail with a ClassCastException. Test
      // cases without a reference id abort the write.
      String testCaseRef = ((CoveredLocMetadataV2)covLocs).getTestCaseRef( tcIdentifier );
      if( testCaseRef == null ) {
        throw new XMLStreamException( "Failed to find reference id for test case: " + tcIdentifier );
      }
      // resolve the reference as a value of the "testRefs" attribute
      testCaseRef = XMLUtil.resolveAttribute( "testRefs", testCaseRef, true );
      // store JointDynCvgInfo

      final Collection<CoverageDynamicData> elemData = entry.getValue();
      final DynCvgInfoHandler handler = new DynCvgInfoHandlerV2( testCaseRef, cvgData );
      storeDynamicData( handler, elemData );
    }
    // Written only after all test cases are gathered, since a CtxCvg element may combine several
    // of them.
    writeCvgData( cvgData, xmlw );
  }

  private void writeCvgData( Map<String, JointDynCvgInfo> cvgData, XMLStreamWriter xmlw ) throws XMLStreamException {
    // The output order of CtxCvg elements follows the hash map and is not stable between runs.
    for( Map.Entry<String, JointDynCvgInfo> entry : cvgData.entrySet() ) {
      xmlw.writeStartElement( "CtxCvg" );
      final JointDynCvgInfo jointDynCvgInfo = entry.getValue();
      // test cases
      final Collection<String> testCaseRefs = jointDynCvgInfo.getTestCaseRefs();
      // "testRefs" is left out when no reference was collected; the reader rejects such an
      // element.
      if( UCollection.isNonEmpty( testCaseRefs ) ) {
        xmlw.writeAttribute( "testRefs",
                             UString.concatenate( testCaseRefs.toArray( new String[testCaseRefs.size()] ), " " ) );
      }
      // covered elements
      xmlw.writeAttribute( "elemRefs", CvgXmlUtil.convertIds(entry.getKey(), this._idElemRefMap) );
      // When several tests share coverage, the counts of the last one handled win.
      if( jointDynCvgInfo.getCounts() != null ) {
        xmlw.writeAttribute( "cnts", jointDynCvgInfo.getCounts() );
      }
      xmlw.writeEndElement(); // CtxCvg
    }
  }

  @Override
  public void setIdItemRefMap(final Map<String, String> idItemRefMap) {
    this._idItRefMapper.setIdItRefMap(idItemRefMap);
  }

  @Override
  public void setIdElemRefMap(final Map<String, String> idElemRefMap) {
    this._idElemRefMap = idElemRefMap;
  }

  /**
   * The class for storing data about dynamic coverage info.
   */
  private static class JointDynCvgInfo {

    /**
     * Created lazily; stays null when only counts are set.
     */
    Collection<String> _testCaseRefs = null;
    String             _counts       = null;

    /**
     * Gets references of test cases.
     *
     * @return The test case refs or null if not set.
     */
    Collection<String> getTestCaseRefs() {
      return _testCaseRefs;
    }

    /**
     * Adds a new test case ref.
     *
     * @param testCaseRef The test case reference to add.
     */
    void addTestCaseRef( final String testCaseRef ) {
      if( _testCaseRefs == null ) {
        _testCaseRefs = new ArrayList<String>();
      }
      _testCaseRefs.add( testCaseRef );
    }

    /**
     * Gets the string with the counters of coverage.
     *
     * @return The string with the counter.
     */
    String getCounts() {
      return _counts;
    }

    /**
     * Sets the string with the counters for coverage.
     *
     * @param dataCnts The string with the counters.
     */
    void setCounts( String dataCnts ) {
      _counts = dataCnts;
    }
  }

  /**
   * The class for storing dynamic coverage data of the second version.
   */
  private static class DynCvgInfoHandlerV2 extends DynCvgInfoHandler {

    final String                      _testCaseRef;
    final Map<String, JointDynCvgInfo> _cvgData;

    /**
     * @param testCaseRef Reference id of the test case
     * @param cvgData The map of coverage to the joint coverage data
     */
    private DynCvgInfoHandlerV2( final String testCaseRef, final Map<String, JointDynCvgInfo> cvgData ) {
      super();
      this._testCaseRef = testCaseRef;
      this._cvgData = cvgData;
    }

    /**
     * Each call adds the test once more, so a test handled twice for the same coverage appears
     * twice in "testRefs".
     */
    @Override
    void handleCoverage( String coverage ) {
      final JointDynCvgInfo jointDynCvgInfo = getJointDynCvgInfo( coverage );
      // add test case ref to the element refs set
      jointDynCvgInfo.addTestCaseRef( this._testCaseRef );
    }

    /**
     * Adds the test reference and sets the counts.
     */
    @Override
    void handleCoverageAndCounts( String coverage, String counts ) {
      final JointDynCvgInfo jointDynCvgInfo = getJointDynCvgInfo( coverage );
      jointDynCvgInfo.addTestCaseRef( this._testCaseRef );
      jointDynCvgInfo.setCounts( counts );
    }

    /**
     * Entries are keyed by the coverage string, so identical coverage from different tests lands
     * in the same entry.
     */
    private JointDynCvgInfo getJointDynCvgInfo( final String coverage ) {
      // get data to monitor or create a new one
      JointDynCvgInfo jointDynCvgInfo = this._cvgData.get( coverage );
      if( jointDynCvgInfo == null ) {
        jointDynCvgInfo = new JointDynCvgInfo();
        this._cvgData.put( coverage, jointDynCvgInfo );
      }
      return jointDynCvgInfo;
    }
  }

}
