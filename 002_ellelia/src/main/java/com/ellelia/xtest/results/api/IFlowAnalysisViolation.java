package com.ellelia.xtest.results.api;

import java.util.Map;

/**
 * A violation found by flow analysis: a rule violated along an execution path that runs from a
 * cause to the violation point.
 */
public interface IFlowAnalysisViolation extends IRuleViolation {

  /**
   * Returns the id of this violation.
   */
  public int getId();

  /**
   * Returns the location of the cause of this violation.
   */
  public IResultLocation getCauseLocation();

  /**
   * Returns the message at the cause of this violation.
   */
  public String getCauseMessage();

  /**
   * Returns the rule's message for the important points of the path.
   */
  public String getRuleImportantPointMessage();

  /**
   * Returns the rule's message for the hidden parts of the path.
   */
  public String getRuleHiddenMessage();

  /**
   * Returns the message at the violation point.
   */
  public String getPointMessage();

  /**
   * Returns the messages about the tracked variables, by variable.
   */
  public Map<String, String> getTrackedVariablesMessages();

  /**
   * Returns the elements of the violation path.
   */
  public IFlowAnalysisPathElement[] getPathElements();

  /**
   * Returns the description of the violation path.
   */
  public String getFlowPathDescription();

}
