package com.ellelia.xtest.common.runner;

/**
 * Callback for objects requiring deferred closing with a progress bar.
 */
public interface IProgressEndListener {

  /**
   * Invoked when progress bar is closed.
   */
  void progressEnded();

}
