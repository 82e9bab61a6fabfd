/*
 * Base for recommendation finders that keeps the results collector for subclasses and gives empty
 * test and suite hooks, so a subclass only needs to implement visit(FlowTreeNode).
 */
package com.ellelia.xtest.testassist.api.visitors.base;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.flow.Suite;
import com.ellelia.xtest.testassist.api.visitors.IRecommendationsFinder;
import com.ellelia.xtest.testassist.api.visitors.IVisitorResultsCollector;

public abstract class AbstractFlowTreeVisitor implements IRecommendationsFinder {

  /**
   * Set once by the constructor; subclasses can pass their results to its submit method.
   */
  protected final IVisitorResultsCollector _collector;

  protected AbstractFlowTreeVisitor( IVisitorResultsCollector collector ) {
    super();
    _collector = collector;
  }

  @Override
  public void preVisitTest( ExecutedTest testNode ) {
  }

  @Override
  public void postVisitTest( ExecutedTest testNode ) {
  }

  @Override
  public void preVisitSuite( Suite suite ) {
  }

  @Override
  public void postVisitSuite( Suite suite ) {
  }

}
