/*
 * Pairs a test id with its functional outputs so the details storage can write them as one
 * FuncTestDetail element.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.results.api.IFunctionalOutput;

import java.util.List;

public class FunctionalTestDetail
{
  public FunctionalTestDetail( String testId, List<IFunctionalOutput> outputs )
  {
    this.testId = testId;
    this.children = outputs;
  }

  public String getTestId()
  {
    return testId;
  }

  public List<IFunctionalOutput> getChildren()
  {
    return children;
  }

  private final List<IFunctionalOutput> children;

  private final String testId;
}
