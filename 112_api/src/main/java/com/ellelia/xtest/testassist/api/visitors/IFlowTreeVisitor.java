package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;
import com.ellelia.xtest.testassist.api.flow.Suite;

/**
 * Callback set for walking a flow tree: suite and test hooks bracket the per-node visit calls. The
 * meaning of the boolean returned by visit is set by the walker, not here.
 */
public interface IFlowTreeVisitor {

  /*---------------------------------------------------------------*/
  /* Visiting implementation                                       */
  /*---------------------------------------------------------------*/

  /**
   * Actual action on passed node at execution tree
   *
   * @param node node that is being processed
   */
  public boolean visit( FlowTreeNode node );

  /**
   * Pre visit on test case
   *
   * @param testNode test case node that is being visited.
   */
  public void preVisitTest( ExecutedTest testNode );

  /**
   * Post visit on test case
   *
   * @param testNode test case node that is being visited.
   */
  public void postVisitTest( ExecutedTest testNode );

  /**
   * Pre visit on test suite
   *
   * @param suite test suite that is being visited.
   */
  public void preVisitSuite( Suite suite );

  /**
   * Post visit on test suite
   *
   * @param suite test suite that is being visited.
   */
  public void postVisitSuite( Suite suite );
}
