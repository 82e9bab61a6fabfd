package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.ui.testassist.AssistantInputData;

/**
 * Input data for visitor results.
 */
public class VisitorInputData extends AssistantInputData {

  /**
   * Holds the array as passed in, and hands the same array back from getResults.
   */
  private final IPostRunVisitorResult[] _results;

  /**
   * Create object with specific results.
   * @param aResults results of visitor
   */
  public VisitorInputData( IPostRunVisitorResult[] aResults ) {
    _results = aResults;
  }

  /**
   * Get results.
   * @return results of visitor
   */
  public IPostRunVisitorResult[] getResults() {
    return _results;
  }

}
