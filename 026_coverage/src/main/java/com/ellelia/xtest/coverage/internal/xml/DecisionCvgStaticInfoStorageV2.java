/*
 * Writes decision coverage static info in the second format, where elements and items are
 * referenced by short ids instead of their own ids. Before a result is stored, setIdElemRefMap
 * must be called: it resets the counter and supplies the map that appendAttributes fills with
 * element id to elemRef pairs. setIdItemRefMap supplies the mapping that writeCovItemIdentifier
 * uses for "itemRef". The map passed in stays with the caller, which can use it afterwards to
 * translate element ids.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorageV2;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.storage.v2.IDecisionCoverageInfoXmlStorageV2;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The storage for {@link DecisionCoverageStaticInfo} format version 2.
 */
public class DecisionCvgStaticInfoStorageV2 extends DecisionCvgStaticInfoStorage
    implements ICoverageInfoXmlStorageV2<IStaticCoverageInfo>, IDecisionCoverageInfoXmlStorageV2 {

  private final IdItemRefMapper _idItRefMapper = new IdItemRefMapper();
  private Map<String, String>   _idElemRefMap;
  /**
   * Source of elemRef numbers, restarted at 0 for each result by setIdElemRefMap.
   */
  private final AtomicInteger   _refGenerator  = new AtomicInteger(0);

  @Override
  public DecisionCvgStaticInfoReader getReader(String cvgTypeVersion,
                                               final ITestableInput responder,
                                               final Map<String, TestCaseIdentifier> tests,
                                               final Map<String, CoverableItem> covableMap) {
    // Same version check as the parent, but the returned reader decodes the elemRef and itemRef
    // references of this format.
    if (ICoverageConstants.DECISION_COVERAGE_STORAGE_VER1.equals(cvgTypeVersion)) {
      return new DecisionCvgStaticInfoReaderV2(responder, covableMap);
    }
    return null;
  }

  @Override
  protected void appendAttributes(ICoverableElement covElem, Map<String, String> attrMap) {
    // incrementAndGet makes refs start at 1: after a reset the first element gets "1", the second
    // "2", and so on.
    final String elemRef = IntegerAsStringCache.getIntegerAsString(this._refGenerator.incrementAndGet());
    // Records element id to ref; this fails with a NullPointerException if setIdElemRefMap has not
    // been called yet, since the map is still null.
    this._idElemRefMap.put(covElem.getId(), elemRef);
    attrMap.put("elemRef", elemRef);
    // The parent hook adds nothing, so attrMap ends up holding only the new elemRef beyond what
    // the caller put in.
    super.appendAttributes(covElem, attrMap);
  }

  /**
   * The item is written as "itemRef", the item id translated through the map given to
   * setIdItemRefMap.
   */
  @Override
  protected void writeCovItemIdentifier(final XMLStreamWriter xmlw, final CoverableItem covItem) throws XMLStreamException {
    // replace simple id with reference id
    xmlw.writeAttribute("itemRef", this._idItRefMapper.mapId(covItem.getId()));
  }

  @Override
  public void setIdItemRefMap(final Map<String, String> idItemRefMap) {
    this._idItRefMapper.setIdItRefMap(idItemRefMap);
  }

  @Override
  public void setIdElemRefMap(final Map<String, String> idElemRefMap) {
    // "elemRef" attribute refers to a block (or else - StatCvg element) within the single scope
    // initialize the counter at start of a single result
    this._refGenerator.set(0);

    // Later appendAttributes calls write into this map, so it must be mutable.
    this._idElemRefMap = idElemRefMap;
  }

}
