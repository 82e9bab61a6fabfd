package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.IVisitor;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;

/**
 * Visitor to run on flow-tree.
 */
public interface IFlowTreeVisitor extends IVisitor<FlowTreeNode> {

  /**
   * Called before recursing visitor into children of test.
   * @param aTest test to visit
   */
  void preVisitTest( ExecutedTest aTest );

  /**
   * Called after recursing visitor into children of test.
   * @param aTest test to visit
   */
  void postVisitTest( ExecutedTest aTest );
}
