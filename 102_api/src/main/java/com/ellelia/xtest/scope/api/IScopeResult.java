package com.ellelia.xtest.scope.api;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IAttributedResult;

import java.util.BitSet;

/**
 * Verdict for one input. Accepted means the whole file is checked. Otherwise rejectedByFilterId
 * names the filter, and getLinesToCheck returns null when there is no line restriction.
 */
public interface IScopeResult extends IAttributedResult {
  /**
   * Get source input.
   * @return source input
   */
  ITestableInput getInput();
  /**
   * Check if result is accepted.
   * Accepted means, that whole file should be processed by check.
   * @return true  - if whole file should be processed;
   *         false - if some part of file should be rejected.
   */
  boolean isAccepted();
  /**
   * Get rejecting filter identifier.
   * Accepted means, that whole file should be processed by check.
   * @return non-<b>null</b> - identifier of the rejecting filter;
   *         <b>null</b> - if whole file should be processed.
   */
  String rejectedByFilterId();
  /**
   * Get total lines of file.
   * @return total lines of file.
   */
  int getTotalLines();
  /**
   * Get lines to check.
   * @return <b>null</b> - if whole file should be processed.
   */
  BitSet getLinesToCheck();
}
