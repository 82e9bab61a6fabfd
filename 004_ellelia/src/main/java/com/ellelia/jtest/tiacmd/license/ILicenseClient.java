package com.ellelia.jtest.tiacmd.license;

/**
 * Answers are only meaningful after the implementing client has run; before that both report
 * false.
 */
public interface ILicenseClient {

  /**
   * Check if user accepted EULA.
   * Set properly after the license client has run.
   *
   * @return true if EULA was accepted otherwise false
   */
  public boolean isEulaAccepted();

  /**
   * Check if Change based Testing feature is enabled in current license.
   * Set properly after the license client has run.
   *
   * @return true if CBT is enabled otherwise false
   */
  public boolean isCBTEnabled();
}
