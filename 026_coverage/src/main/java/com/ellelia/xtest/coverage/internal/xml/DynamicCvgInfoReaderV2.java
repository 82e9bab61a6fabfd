package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReaderV2;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The reader of dynamic coverage info (coverage results) in the second format version.
 */
public class DynamicCvgInfoReaderV2 extends DynamicCvgInfoReader implements
    ICoverageInfoSAXReaderV2<IDynamicCoverageInfo>, IDecisionCoverageInfoReaderV2 {

  private final CoverageInfoItemRefIdMapper itemRefIdMapper = new CoverageInfoItemRefIdMapper();
  private Map<String, String>               elemRefIdMap;

  /**
   * Creates a new {@code DynamicCvgInfoReaderV2} with the specified coverage type ID and testable input.
   *
   * @param sCvgTypeId The coverage type ID.
   * @param responder  The {@code ITestableInput} object. Cannot be {@code null}.
   * @param testsReferences The map of {@link TestCaseIdentifier} references.
   */
  public DynamicCvgInfoReaderV2( String sCvgTypeId, ITestableInput responder, Map<String, TestCaseIdentifier> testsReferences ) {
    super( sCvgTypeId, responder );

    // Version 2 data refers to tests by reference id, so the references map must be present before
    // any "testRefs" attribute is resolved.
    setTestsReferences( testsReferences );
  }

  @Override
  protected String getCoverableItemId(final Attributes dynCvgTagAttributes) throws SAXException {
    return this.itemRefIdMapper.mapItemRefId(dynCvgTagAttributes);
  }

  @Override
  public void setItemRefIdMap(final Map<String, String> itemRefIdMap) {
    this.itemRefIdMapper.setItemRefIdMap(itemRefIdMap);
  }

  @Override
  protected void readDynamicData( Attributes attributes ) throws SAXException {
    // test case references
    final List<TestCaseIdentifier> tcIdentifiers = getTestCaseIdentifiers( attributes );

    // covered items list
    String itemsList = attributes.getValue( "elemRefs" );
    itemsList = UString.weakIntern( itemsList );
    // Turns the element references back into element ids through the map filled from the static
    // info, which therefore has to be read first.
    itemsList = CvgXmlUtil.convertIds(itemsList, elemRefIdMap);

    // dynamic data
    readDynamicDataForTestcase( attributes, tcIdentifiers, itemsList );
  }

  /**
   * Resolves each space-separated reference in "testRefs", e.g. "3 7" gives two identifiers. A
   * missing attribute or an unknown reference rejects the whole element.
   */
  private List<TestCaseIdentifier> getTestCaseIdentifiers( Attributes attributes ) throws SAXException {
    String testRefs = attributes.getValue( "testRefs" );

    // test case references
    final List<TestCaseIdentifier> tcIdentifiers = new ArrayList<TestCaseIdentifier>();
    if( testRefs == null ) {
      throw new SAXException( Messages.WRONG_XML_MESSAGE + "testRefs" );
    }
    // Splits on single spaces only, matching the writer, which joins references with one space.
    final String[] testRefArray = testRefs.split( " " );
    for( String testRef : testRefArray ) {
      final TestCaseIdentifier testCaseIdentifier = _testsReferences.get( testRef );
      if( testCaseIdentifier == null ) {
        throw new SAXException( Messages.WRONG_XML_MESSAGE + "testRefs" );
      }
      tcIdentifiers.add( testCaseIdentifier );
    }
    return tcIdentifiers;
  }

  @Override
  public void setElementRefIdMap(final Map<String, String> elemRefIdMap) {
    this.elemRefIdMap = elemRefIdMap;
  }
}
