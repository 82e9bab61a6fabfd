/*
 * Lazily creates one DefaultResultsCore on the first getResultsCore call and returns that instance
 * afterwards; outdated detection always reports off, and resetting it does nothing.
 */
package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.results.xapi.IResultsCore;
import com.ellelia.xtest.results.xapi.IResultsInitManager;

public class ResultsInitManager implements IResultsInitManager
{
  private DefaultResultsCore _resultsCore = null;

  public ResultsInitManager()
  {
    super();
  }

  @Override
  public IResultsCore getResultsCore()
  {
    initialize();
    return _resultsCore;
  }

  @Override
  public boolean isDetectOutdatedMode()
  {
    return false;
  }

  @Override
  public void resetDetectOutdatedMode()
  {
  }

  /**
   * Synchronized so that concurrent first calls create only one core.
   */
  private synchronized void initialize()
  {
    if( _resultsCore == null ) {
      _resultsCore = new DefaultResultsCore();
    }
  }
}
