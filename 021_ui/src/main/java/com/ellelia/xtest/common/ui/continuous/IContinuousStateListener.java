package com.ellelia.xtest.common.ui.continuous;

/**
 * Interface listener for getting notifications about changes in Continuous Testing state.
 */
public interface IContinuousStateListener {

  /**
   * Called when active configuration changed.
   */
  void configChanged();

  /**
   * Called when Continuous Testing supported state changed.
   */
  void supportedStateChanged();

  /**
   * Called when Continuous Testing started state changed.
   */
  void startedStateChanged();
}
