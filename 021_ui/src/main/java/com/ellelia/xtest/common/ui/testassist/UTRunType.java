package com.ellelia.xtest.common.ui.testassist;

/**
 * Known UT run types.
 */
public enum UTRunType {
  /**
   * Also used as a key in the core's per-run state map.
   */
  JUnitRun, PostRunAnalysis
}
