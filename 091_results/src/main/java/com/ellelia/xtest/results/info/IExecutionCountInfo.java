package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Provides access to the violation count information.
 */
public interface IExecutionCountInfo extends ILegacyResult {

  /**
   * Result ID string.
   */
  public static final String RESULT_ID = "IExecutionCountInfo";

  /**
   * Gets violation count for violation category.
   * @param categoryID The category ID.
   * @return Number of violations found.
   */
  public int getViolationCountForCategory( int categoryID );

}
