package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;

/**
 * Result (aka recommendation) created during the visiting of flow tree.
 */
public interface IFlowTreeResult extends IResult {

  /**
   * Returns the location of this result
   */
  public FlowTreeNode getNode();

  /**
   * Returns node that should mark as important (different color then below)
   */
  public FlowTreeNode[] getImportantNodes();

  /**
   * Returns node that should be select when user will click on result.
   */
  public FlowTreeNode getGotoNode();

  /**
   * Returns the custom location for jumping at user request.
   */
  public LocationInfo getCustomGoto();

  /**
   * Returns category of this result
   */
  public IFlowTreeResultCategory getCategory();

  /**
   * Returns severity for the result
   */
  public int getSeverity();

  /**
   * Indicates whether hints are present.
   *
   * @return when hints available <code>true</code>, otherwise <code>false</code>
   */
  public boolean hasHints();

  /**
   * Returns URL or path to hints resource.
   *
   * @return URL/path or null when no hints present
   */
  public String getHintsUrl();

  /**
   * Returns fixes for this result
   */
  public ITestAssistFix[] getFixes();
}
