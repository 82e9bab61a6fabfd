/*
 * Reads the v2 layout of line static coverage. It replaces the base lookups: item ids are mapped
 * through a reference id mapper, line numbers come from "elems" and line hashes from "hashes".
 * setItemRefIdMap must supply the mapping before any element is read.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReaderV2;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineCvgStaticInfoReaderV2 extends LineCvgStaticInfoReader 
	implements ICoverageInfoSAXReaderV2<IStaticCoverageInfo> {	
  /**
   * Each reader holds its own mapper, filled only through setItemRefIdMap.
   */
  private final CoverageInfoItemRefIdMapper itemRefIdMapper = new CoverageInfoItemRefIdMapper();

  public LineCvgStaticInfoReaderV2(ITestableInput testableInput, Map<String, CoverableItem> items) {
    super(testableInput, items);
  }

  @Override
  protected String getCoverableItemId( Attributes dynCvgTagAttributes ) throws SAXException {
    return itemRefIdMapper.mapItemRefId(dynCvgTagAttributes);
  }

  @Override
  protected String getLines( Attributes cvgTagAttributes ) throws SAXException {
    // Gives null when the attribute is absent, which makes createCvgInfo return null.
    return cvgTagAttributes.getValue("elems");
  }
  
  @Override
  protected String getLineHashes( Attributes cvgTagAttributes ) throws SAXException {
    return cvgTagAttributes.getValue("hashes");
  }

  @Override
  public void setItemRefIdMap( Map<String, String> itemRefIdMap ) {
    this.itemRefIdMapper.setItemRefIdMap(itemRefIdMap);
  }

}
