package com.ellelia.xtest.results.api.quickfix;

/**
 * Provides information about executing a quickfix.
 */
public interface IQuickfixStatus {

  /**
   * Only two outcomes exist, so callers cannot tell partial success from failure.
   */
  public enum Status {
    OK,
    Failed
  }

  public Status getStatus();
}
