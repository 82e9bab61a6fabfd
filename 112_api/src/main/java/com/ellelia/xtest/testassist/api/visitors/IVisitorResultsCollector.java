package com.ellelia.xtest.testassist.api.visitors;

/**
 * Interface for the collection of results produces by visitors for the given test trace,
 * delivered through the interface for visitor contributions.
 */
public interface IVisitorResultsCollector {

  /**
   * Submits the results. Note that two or more results can be submitted in bulk
   * as an optimization.
   *
   * @param results array of results
   */
  public void submit(IFlowTreeResult... results);
}
