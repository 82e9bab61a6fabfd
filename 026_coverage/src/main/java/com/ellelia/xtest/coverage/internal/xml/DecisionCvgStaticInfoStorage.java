/*
 * Writes decision coverage static info to XML and hands out the reader for that format. store
 * accepts only a DecisionCoverageStaticInfo and passes it to the inherited store method under the
 * element name "StatCvg". appendAttributes is a hook that adds nothing here. getReader gives a
 * DecisionCvgStaticInfoReader only for the version-1 decision storage format.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.infos.DecisionCoverageStaticInfo;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The storage for {@link DecisionCoverageStaticInfo}.
 */
public class DecisionCvgStaticInfoStorage extends AbstractStaticInfoStorage {

  @Override
  public void store(final IStaticCoverageInfo toStore,
                    final CoveredLocMetadata covLocs,
                    final XMLStreamWriter xmlw,
                    IParasoftServiceContext serviceContext)
      throws CoverageException, XMLStreamException {
    // Any other static info type is rejected before the cast, so the cast below cannot fail;
    // covLocs and serviceContext play no part in writing.
    if (!(toStore instanceof DecisionCoverageStaticInfo)) {
      throw new CoverageException("Result of illegal type received. A DecisionCoverageStaticInfo instance expected.");
    }
    final DecisionCoverageStaticInfo info = (DecisionCoverageStaticInfo)toStore;

    // Store static info:
    store(info, "StatCvg", xmlw);
  }

  /**
   * Leaves attrMap unchanged, so elements written through this class get no extra attributes; the
   * V2 subclass adds its own here.
   */
  @Override
  protected void appendAttributes(ICoverableElement covElem, Map<String, String> attrMap) {}

  @Override
  public DecisionCvgStaticInfoReader getReader(String cvgTypeVersion,
                                               final ITestableInput responder,
                                               final Map<String, TestCaseIdentifier> tests,
                                               final Map<String, CoverableItem> covableMap) {
    // Only the version-1 decision format is readable; any other version, including null, yields
    // null, and the tests map is not consulted.
    if (ICoverageConstants.DECISION_COVERAGE_STORAGE_VER1.equals(cvgTypeVersion)) {
      return new DecisionCvgStaticInfoReader(responder, covableMap);
    }
    return null;
  }
}
