/*
 * Reads statistics and metadata of second-format coverage files, replacing the metadata reader
 * with one that understands the Tests element. The inner reader turns each Test element into a
 * test case identifier mapped to its testRef. It builds CoveredLocMetadataV2 around that same map.
 * When told to stop after reading metadata, it aborts parsing with SAXInterruptException once both
 * the Loc and Tests elements have ended, in either order.
 */
package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgStatisticsReader;
import com.ellelia.xtest.coverage.internal.xml.MetadataReader;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Extending <code>CvgStatisticsReader</code> to read statistics for format second version. Is reading
 * test metadata in new form.
 */
public class CvgStatisticsReaderV2 extends CvgStatisticsReader
{
  /**
   * @param factoriesManager - Reference to coverage factories manager.
   * @param metadata - Metadata data.
   */
  public CvgStatisticsReaderV2(CoverageFactoriesManager factoriesManager, CoveredLocMetadata metadata) {

    super(factoriesManager, metadata);
  }
  
  /**
   * @param factoriesManager - Reference to coverage factories manager.
   * @param bReadMetadataOnly - Specify whether will read metadata only, or also statistics.
   */
  public CvgStatisticsReaderV2(CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly) {

    super(factoriesManager, bReadMetadataOnly);
  }

  @Override
  protected MetadataReader createMetadataReader(CoverageFactoriesManager factoriesManager, boolean bStopAfterRead) {
    
    return new InternalMetadataReader(factoriesManager, bStopAfterRead);
  }
  
  private static class InternalMetadataReader extends MetadataReader
  {
    /**
     * Identifier to testRef. This map is passed directly to the metadata created below, not
     * copied, so Test elements parsed after createMetadata still appear there.
     */
    private final Map<TestCaseIdentifier, String> _testCaseIds = new HashMap<>();
    /**
     * Set when the matching element ends; early stop needs both this flag and _testsRead to be
     * true.
     */
    private boolean _locationRead = false;
    private boolean _testsRead = false;
    
    InternalMetadataReader(CoverageFactoriesManager factoriesManager, 
        boolean bStopAfterRead) {
      super(factoriesManager, bStopAfterRead);
    }
    
    @Override
    protected CoveredLocMetadata createMetadata(String sCvgTypeId, ReadLocation readLocation, 
        Set<String> affectingSessions) {
       
      return new CoveredLocMetadataV2(sCvgTypeId, readLocation, _testCaseIds, affectingSessions);
    }
    
    @Override
    protected String getStorageVersion() {
      return CoverageStorageFactory.StorageVersion.V2.versionId;
    }
    
    @Override
    public void startElement(String sQName, Attributes atts) throws SAXException {
      // Test elements are handled entirely here and are not passed to the superclass; all other
      // start elements are.
      if ("Test".equals(sQName)) {
        String testRef = UString.weakIntern(atts.getValue("testRef"));
        String testId = atts.getValue("id");
        String testCaseId = atts.getValue("tCase");
        String testProps = atts.getValue("props");
        // id and testRef are required; tCase and props may be missing and are then passed as null.
        if (testId == null || testRef == null) {
          throw new SAXException("Wrong format of coverage xml document.");
        }
        TestCaseIdentifier tcId = CoverageUtil.getWeakTestCaseIdentifier(testId, testCaseId, testProps);
        // If two Test elements resolve to the same identifier, the later testRef wins.
        _testCaseIds.put(tcId, testRef);
      }
      else {
        super.startElement(sQName, atts);
      }
    }
    
    @Override
    public void endElement(String sQName) throws SAXException {
      // Without the stop-after-read flag, element ends are ignored here and the whole document is
      // parsed.
      if (_bStopAfterRead) {
        if ("Loc".equals(sQName)) {
          _locationRead = true;
          checkIfInterrupt();
        }
        else if ("Tests".equals(sQName)) {
          _testsRead = true;
          checkIfInterrupt();
        }
      }
    }
    
    private void checkIfInterrupt() throws SAXException {
      // For example, if Loc ends first, only _locationRead is set and parsing goes on; when Tests
      // later ends, both flags hold and the thrown interrupt ends the parse.
      if (_bStopAfterRead && _locationRead && _testsRead) {
        throw new SAXInterruptException();
      }
    }
  }
}
