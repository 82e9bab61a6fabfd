package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.UTRunType;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;

/**
 * Post-run visitor that submits its results to listeners as post-run analysis events.
 */
public abstract class AbstractPostRunVisitor implements IFlowTreeVisitor {

  @Override
  public void preVisitTest( ExecutedTest aTest ) {
    // ignore
  }

  @Override
  public void postVisitTest( ExecutedTest aTest ) {
    // ignore
  }

  /**
   * The results array is passed as it is, so calling submit with no arguments still sends an
   * event, with an empty array.
   */
  protected void submit( IPostRunVisitorResult... aResults ) {
    // Every call sends one post-run analysis event, so a visitor that submits one result per node
    // sends one event per result.
    AssistantCore.getInstance().notifyRunEvent( UTRunType.PostRunAnalysis, new VisitorInputData( aResults ) );
  }

}
