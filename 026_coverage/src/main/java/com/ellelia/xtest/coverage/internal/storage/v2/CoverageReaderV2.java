/*
 * Reads coverage files in the second storage format by adding reference maps to the SAX-based
 * coverage reader. While coverables are parsed, each one's itemRef attribute is recorded against
 * its id. That map is recreated when a Stats element starts, and the element map when a Static
 * element starts. getReader hands these maps to each created reader that implements the matching
 * V2 interface, so it can turn short refs back into ids. Test entries are collected by an inner
 * reader keyed by their testRef attribute.
 */
package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReaderV2;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageReader;
import com.ellelia.xtest.coverage.internal.xml.IDecisionCoverageInfoReaderV2;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Extending <code>CoverageReader</code> to read from files in second version of coverage storage format.
 */
public class CoverageReaderV2 extends CoverageReader
{

  /**
   * Maps the itemRef attribute of each coverable to its id attribute; a repeated itemRef
   * overwrites the earlier id.
   */
  private Map<String, String> itRefIdMap = new HashMap<>();
  /**
   * Replaced with an empty map when a Static element starts, and passed to decision readers in
   * getReader.
   */
  private Map<String, String> elemRefIdMap = new HashMap<>();

  /**
   * Constructor.
   * @param cvgFactoriesManager -  Reference to manager of factories for coverage storages and readers.
   */
  public CoverageReaderV2(CoverageFactoriesManager cvgFactoriesManager) {
    super(cvgFactoriesManager);
  }

  @Override
  protected void processCoverableAttributes(Attributes attributes) throws SAXException {

    itRefIdMap.put(UString.weakIntern(attributes.getValue("itemRef")),
        UString.weakIntern(attributes.getValue("id")));
    super.processCoverableAttributes(attributes);
  }

  @Override
  public void startElement(String sUri, String sLocalName, String sQName, Attributes attributes) throws SAXException {

    if ("Stats".equals(sQName)) {

      // A new map is assigned rather than the old one being cleared, so readers that were given
      // the previous map keep their own reference unchanged.
      itRefIdMap = new HashMap<>();

    } else if ("Static".equals(sQName)) {

      elemRefIdMap = new HashMap<>();
    }

    super.startElement(sUri, sLocalName, sQName, attributes);
  }

  @Override
  protected String getCoverageStorageVersion() {

    return CoverageStorageFactory.StorageVersion.V2.versionId;
  }

  @Override
  protected ICoverageInfoSAXReader<? extends ICoverageInfo> getReader(
      ICoverageInfoXmlStorage<? extends ICoverageInfo> storage, String cvgTypeVersion,
      ITestableInput testableInput, Map<String, TestCaseIdentifier> tests, Map<String, CoverableItem> items) {

    ICoverageInfoSAXReader<? extends ICoverageInfo> reader =
        super.getReader(storage, cvgTypeVersion, testableInput, tests, items);

    // The map is passed by reference, so refs recorded after this call are still visible to the
    // reader until the next Stats element replaces the field.
    if (reader instanceof ICoverageInfoSAXReaderV2) {
      ((ICoverageInfoSAXReaderV2) reader).setItemRefIdMap(itRefIdMap);

    }

    if (reader instanceof IDecisionCoverageInfoReaderV2) {
      ((IDecisionCoverageInfoReaderV2) reader).setElementRefIdMap(elemRefIdMap);
    }

    return reader;
  }

  @Override
  protected ITestsReader createTestsReader() {

    return new TestsReader();
  }

  /**
   * Overriding to read the test info in the new format.
   */
  private class TestsReader implements ITestsReader
  {

    private final Map<String, TestCaseIdentifier> _testCaseRefs;

    private TestsReader() {

      _testCaseRefs = new HashMap<>();
    }

    @Override
    public void collectTestInfo(Attributes atts) {

      // Keyed by testRef, so a repeated testRef replaces the earlier identifier; absent tCase or
      // props attributes are passed on as null.
      String testRef = UString.weakIntern(atts.getValue("testRef"));

      TestCaseIdentifier tcId = CoverageUtil.getWeakTestCaseIdentifier(
          atts.getValue("id"), atts.getValue("tCase"), atts.getValue("props"));

      _testCaseRefs.put(testRef, tcId);
    }

    @Override
    public Map<String, TestCaseIdentifier> getCollectedTests() {

      return _testCaseRefs;
    }
  }

}
