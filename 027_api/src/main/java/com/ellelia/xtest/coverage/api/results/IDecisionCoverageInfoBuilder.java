package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

/**
 * Builds decision coverage infos.
 */
public interface IDecisionCoverageInfoBuilder extends ICoverageInfoBuilder {

  /**
   * Starts a decision at the given range.
   */
  public void startDecision( ISourceRange range );

  /**
   * Adds an outcome to the current decision.
   * 
   * @return the id of the outcome
   */
  public String addOutcome();

  /**
   * Adds an outcome with a range to the current decision.
   * 
   * @return the id of the outcome
   */
  public String addOutcome( ISourceRange range );

  /**
   * Adds an outcome with ranges to the current decision.
   * 
   * @return the id of the outcome
   */
  public String addOutcome( List<ISourceRange> ranges );

  /**
   * Ends the current decision.
   */
  public void endDecision();

  /**
   * Adds an outcome covered by a test case.
   */
  public void addCoveredOutcome( TestCaseIdentifier testCaseId, String sOutcomeId );

}
