package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

/**
 * This interface manage results found in flow analysis.
 */
public interface IFAResultsManager {
  /**
   * Receives each violation found during flow analysis, one call per violation.
   */
  void violationFound(FAViolation violation);

  /**
   * Blocks until all reported violations have been handled.
   */
  void waitToFinish();
}
