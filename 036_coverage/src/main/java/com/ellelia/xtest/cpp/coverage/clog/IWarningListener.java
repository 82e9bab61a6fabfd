package com.ellelia.xtest.cpp.coverage.clog;

/**
 * Simple interface to collect warnings.
 *
 */
public interface IWarningListener {
  /**
   * Reports a warning.
   * 
   * @param sWarning warning to report
   */
  public void reportWarning(String sWarning);
}
