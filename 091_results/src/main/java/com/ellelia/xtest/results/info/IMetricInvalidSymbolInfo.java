package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Standard interface for accessing invalid symbols causing metric issues information.
 */
public interface IMetricInvalidSymbolInfo extends ILegacyResult {

  /**
   * Result ID string.
   */
  public static final String RESULT_ID = "IMetricInvalidSymbolInfo";

  /**
   * Returns the invalid Symbol Id the metric rule gets estimated.
   * @return a symbol ID
   */
  public String getInvalidSymbolId();

}
