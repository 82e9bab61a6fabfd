/*
 * Records one tested input with an analyzer id, the number of results found for it and whether it
 * was analyzed. AnalyzersUtil adds one after each input's results, and the results progress
 * manager reads it to tick and report inputs. Its message is always the fixed text "Testable
 * Info".
 */
package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.ITestableInfo;

/**
 * Supplementary result that provides information about already tested inputs
 */
public class TestableInfo implements ITestableInfo
{
  private static final String MESSAGE = "Testable Info";

  private final ITestableInput _input;
  private Integer _resultsCount = null;
  private final String _analyzerId;
  private final boolean _bAnalyzed;

  public TestableInfo(ITestableInput input,
                      String analyzerId,
                      Integer resultsCount,
                      boolean bAnalyzed)
  {
    _input = input;
    _bAnalyzed = bAnalyzed;
    _analyzerId = analyzerId;
    // A null count is stored as 0, so getResultsCount never returns null here.
    _resultsCount = resultsCount == null ? Integer.valueOf(0) : resultsCount;
  }

  public String getMessage()
  {
    return MESSAGE;
  }

  @Override
  public boolean isAnalyzed()
  {
    return _bAnalyzed;
  }

  @Override
  public ITestableInput getTestableInput()
  {
    return _input;
  }

  @Override
  public Integer getResultsCount()
  {
    return _resultsCount;
  }

  @Override
  public String getAnalyzerId()
  {
    return _analyzerId;
  }
}
