package com.ellelia.xtest.cpp.api.metrics;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A (static) class implementing this interface is intended to compute various (inter-)file metrics
 * upon request. Based upon {@link com.ellelia.xtest.cpp.api.global.IGlobalStaticRule}.
 */
public interface IMetricsEstimator {

  /**
   * This list is shared and mutable, so callers must never add to it.
   */
  List<IResult> EMPTY_RESULT = new ArrayList<>(0);

  /**
   * Receives one outcome for a rule from getMetricRuleIds.
   */
  public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange lineRange, String sMsg);

  public List<IResult> getResults(Iterable<ITestableInput> inputsRequestingResults);

  public String getId();

  public String[] getMetricRuleIds();

  public void cleanup();
}
