/*
 * Rule contract that takes outcomes per rule id, input and line range, then returns results for
 * the inputs requested.
 */
package com.ellelia.xtest.cpp.api.global;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.List;

public interface IGlobalStaticRule {

  /** Empty list of results. */
  List<IResult> EMPTY_RESULT = new ArrayList<>(0);

  /**
   * Called once per outcome; the results are collected later through getResults.
   */
  public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange lineRange, String sMsg);

  public List<IResult> getResults(Iterable<ITestableInput> inputsRequestingResults);

  public String getId();

  public String[] getCwcRuleIds();

  public void cleanup();

  public void setRuleId(String ruleId);
}
