/*
 * Specializes the iterator progress manager for result streams. Every result goes to doItemOut;
 * scope results then go to processOutScopeResult, and TestableInfo results to
 * processOutTestableInfo, which turns them into testableInputOut calls. Other results do not tick
 * the monitor here, since ticks come from testableInputOut by default. itemOut is final, so
 * subclasses customize through these hooks.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ITestableInfo;
import com.ellelia.xtest.scope.api.IScopeResult;

public abstract class ResultsIteratorsProgressManager extends IteratorsProgressManager<IResult>
{
  protected ResultsIteratorsProgressManager(String sTaskName, IProgressMonitor monitor, ProgressDisplayHints hints)
  {
    super(sTaskName, monitor, hints);
  }

  protected ResultsIteratorsProgressManager(String sTaskName, long lTotalCount, IProgressMonitor monitor,
                                            ProgressDisplayHints hints)
  {
    super(sTaskName, lTotalCount, monitor, hints);
  }

  @Override
  protected final void itemOut(IResult item)
  {
    doItemOut(item);
    if (item instanceof IScopeResult)
    {
      processOutScopeResult((IScopeResult)item);
    }
    else if (item instanceof ITestableInfo)
    {
      processOutTestableInfo((ITestableInfo)item);
    }
  }

  /**
   * Invoked for every scope result on output.
   * @param item
   */
  protected void processOutScopeResult(IScopeResult item)
  {
    //Nothing to do here
  }

  /**
   * Invoked for every TestableInfo result on output.
   * @param item
   */
  protected void processOutTestableInfo(ITestableInfo item)
  {
    ITestableInput input = item.getTestableInput();
    // A TestableInfo without an input or without a count is ignored and does not tick.
    if (input == null)
    {
      return;
    }
    Integer items = item.getResultsCount();
    if (items == null)
    {
      return;
    }
    // A missing analyzer id marks the final report for an input; a TestableInfo built by
    // generateResultsList takes the analyzer's id, so it counts as final only when that id is
    // null.
    boolean bFinalOut = item.getAnalyzerId() == null;
    testableInputOut(input, items, bFinalOut, item.isAnalyzed());
  }

  /**
   * Invoked for every result on output.
   * @param item
   */
  protected void doItemOut(IResult item)
  {
    //Nothing to do here
  }

  protected void testableInputOut(ITestableInput input, Integer itemsCount, boolean finalOut, boolean bAnalyzed)
  {
    updateMonitor();
  }

}
