package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReaderV2;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The reader of decision coverage static storage format version 2.0.
 */
public class DecisionCvgStaticInfoReaderV2 extends DecisionCvgStaticInfoReader implements ICoverageInfoSAXReaderV2<IStaticCoverageInfo>, IDecisionCoverageInfoReaderV2 {

  /**
   * Translates "itemRef" attributes back to coverable item ids; stays without a map until
   * setItemRefIdMap is called.
   */
  private final CoverageInfoItemRefIdMapper itemRefIdMapper = new CoverageInfoItemRefIdMapper();
  /**
   * Filled while reading StatCvg elements; stays null until setElementRefIdMap is called, and
   * reading an element before that throws a NullPointerException.
   */
  private Map<String, String> elemRefIdMap = null;

  /**
   * Creates a new {@code DecisionCvgStaticInfoReaderV2} with the specified testable input and the map of
   * coverable elements ([id, covItem] id is parser specific).
   *
   * @param responder  The {@code ITestableInput} object. Can't be {@code null}.
   * @param covableMap The map of coverable elements ([id, covItem] id is parser specific).
   */
  public DecisionCvgStaticInfoReaderV2(final ITestableInput responder, final Map<String, CoverableItem> covableMap) {
    super(responder, covableMap);
  }

  @Override
  protected String getCoverableItemId(final Attributes dynCvgTagAttributes) throws SAXException {
    return this.itemRefIdMapper.mapItemRefId(dynCvgTagAttributes);
  }

  @Override
  public void setItemRefIdMap(Map<String, String> idMap) {
    this.itemRefIdMapper.setItemRefIdMap(idMap);
  }

  @Override
  public void setElementRefIdMap(final Map<String, String> elemRefIdMap) {
    this.elemRefIdMap = elemRefIdMap;
  }

  /**
   * Records the elemRef to id pairing in the shared map so later dynamic data, which refers to
   * elements by elemRef, can be translated back to ids.
   */
  @Override
  protected Map<String, String> getCvgElementAttributesToMap(final Attributes cvgElemAttributes) {
    // elemRef - id mapping
    this.elemRefIdMap.put(UString.weakIntern(cvgElemAttributes.getValue("elemRef")), UString.weakIntern(cvgElemAttributes
        .getValue("id")));

    // A fresh map per element, so attributes of one element never leak into the next.
    final Map<String, String> cvgElemMap = new HashMap<String, String>();
    XMLUtil.processAttributesToMap(cvgElemAttributes, cvgElemMap);

    // remove cvgElemAttributtes not storred by a super class logic.
    cvgElemMap.remove("elemRef");

    return cvgElemMap;
  }
}
