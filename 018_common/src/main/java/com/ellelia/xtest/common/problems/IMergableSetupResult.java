package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.results.api.ISetupResult;

/**
 * Setup problem which can take in another problem of the same kind, so that equal problems are
 * reported once.
 */
public interface IMergableSetupResult extends ISetupResult {

  /**
   * Merges the other problem into this one.
   * @return whether the other problem was merged
   */
  boolean add(ISetupResult result);
}
